/*
 * Defines integrate_doc_type: the constructor sets system code "bs", eleven columns and a
 * composite primary key on interface_code and doc_type. Only the two key columns and is_valid pass
 * false; the other eight columns use the two-argument constructor.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/* 
 * id="interface_code,doc_type" desc="异构平台文档类型表"
 * */
@DbMetaData()
public class IntegrateDocTypeTable extends Table {

  /* 初始化本表属性 */
  public IntegrateDocTypeTable() {
    super("integrate_doc_type", "异构平台文档类型表");
    this.setSystemCode("bs");
    this.addColumn(new Column("interface_code", StsColumnDescDef.INTERFACE_CODE, false));
    this.addColumn(new Column("doc_type", StsColumnDescDef.DOC_TYPE, false));
    this.addColumn(new Column("doc_type_name_zh", StsColumnDescDef.DOC_TYPE_NAME_ZH));
    this.addColumn(new Column("doc_type_name_en", StsColumnDescDef.DOC_TYPE_NAME_EN));
    this.addColumn(new Column("trade_type", StsColumnDescDef.TRADE_TYPE));
    this.addColumn(new Column("dock_addr", StsColumnDescDef.DOCK_ADDR));
    this.addColumn(new Column("data_tablename", StsColumnDescDef.DATA_TABLENAME));
    // req_body and resp_body share their names and their StsColumnDescDef entries with the
    // matching columns of integrate_log.
    this.addColumn(new Column("req_body", StsColumnDescDef.REQ_BODY));
    this.addColumn(new Column("resp_body", StsColumnDescDef.RESP_BODY));
    this.addColumn(new Column("is_valid", StsColumnDescDef.IS_VALID, false));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // The key order follows the column order, so the same doc_type may appear under several
    // interface_code values but only once per interface_code.
    this.addIndex(new Index("pk_integrate_doc_type", IndexType.PRIMARY_KEY, new String[] { "interface_code", "doc_type" }));
  }
}
