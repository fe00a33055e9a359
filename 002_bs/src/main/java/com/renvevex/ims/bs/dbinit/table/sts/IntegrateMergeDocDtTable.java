/*
 * Defines integrate_merge_doc_dt: the constructor sets system code "bs", five columns and a
 * three-part primary key.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/* 
 * id="merge_src_type,merge_rule_code,doc_type" desc="异构平台交易合并配置明细表"
 * */
@DbMetaData()
public class IntegrateMergeDocDtTable extends Table {

  /* 初始化本表属性 */
  public IntegrateMergeDocDtTable() {
    super("integrate_merge_doc_dt", "异构平台交易合并配置明细表");
    this.setSystemCode("bs");

    this.addColumn(new Column("merge_src_type", StsColumnDescDef.MERGE_SRC_TYPE, false));
    this.addColumn(new Column("merge_rule_code", StsColumnDescDef.MERGE_RULE_CODE, false));
    this.addColumn(new Column("doc_type", StsColumnDescDef.DOC_TYPE, false));
    // seq passes false but is not in the key, so two rows under the same merge_rule_code may share
    // a seq value.
    this.addColumn(new Column("seq", StsColumnDescDef.SEQ, false));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // merge_rule_code has the same name and description entry as the key of integrate_merge_doc,
    // but no foreign key is declared here.
    this.addIndex(new Index("pk_integrate_merge_doc_dt", IndexType.PRIMARY_KEY, new String[] { "merge_src_type", "merge_rule_code", "doc_type" }));
  }
}
