/*
 * Defines integrate_log, the one table here with partitioning: the constructor sets system code
 * "bs", thirteen columns, a partition setup on log_time and two indexes.
 */
package com.renvevex.ims.bs.dbinit.table.sts;

import com.renvevex.ims.bs.util.StsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/* 
 * id="log_id" desc="异构平台日志表"
 * */
@DbMetaData()
public class IntegrateLogTable extends Table {

  /* 初始化本表属性 */
  public IntegrateLogTable() {
    super("integrate_log", "异构平台日志表");
    this.setSystemCode("bs");

    // log_id alone is the primary key, so each log row needs a distinct log_id.
    this.addColumn(new Column("log_id", StsColumnDescDef.LOG_ID, false));
    this.addColumn(new Column("log_time", StsColumnDescDef.LOG_TIME, false));
    this.addColumn(new Column("log_type", StsColumnDescDef.LOG_TYPE, false));
    this.addColumn(new Column("user_code", StsColumnDescDef.USER_CODE, false));
    this.addColumn(new Column("doc_no", StsColumnDescDef.DOC_NO));
    this.addColumn(new Column("computer_ip", StsColumnDescDef.COMPUTER_IP));
    this.addColumn(new Column("user_agent", StsColumnDescDef.USER_AGENT));
    this.addColumn(new Column("entry_mode", StsColumnDescDef.ENTRY_MODE, false));
    this.addColumn(new Column("act_url", StsColumnDescDef.ACT_URL));
    this.addColumn(new Column("req_body", StsColumnDescDef.REQ_BODY));
    this.addColumn(new Column("resp_result", StsColumnDescDef.RESP_RESULT, false));
    this.addColumn(new Column("resp_body", StsColumnDescDef.RESP_BODY));
    this.addColumn(new Column("remark", StsColumnDescDef.REMARK));

    // The partition column code is the same string as the log_time column added above, so a rename
    // must update both places.
    this.setPartitionColumnCode("log_time");
    // The partition cycle type is month, and it is paired with the cycle value 6 set on the next
    // line.
    this.setPartitionCycleType(PartitionCycleType.MONTH);
    this.setCycleValue(6);

    this.addIndex(new Index("pk_integrate_log", IndexType.PRIMARY_KEY, new String[] { "log_id" }));
    // log_time, the partition column, also gets a non-unique index, so many rows may share one
    // log_time.
    this.addIndex(new Index("ix_integrate_log_1", IndexType.NON_UNIQUE, new String[] { "log_time" }));
  }
}
