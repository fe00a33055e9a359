/*
 * Declares bs_log_data, a two-column table keyed by bslog_inc alone. It uses the same key column
 * and description constant as bs_log's primary key, so there is at most one bslog_data row per
 * bslog_inc value.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLogDataTable extends Table {
    public BsLogDataTable() {
        super("bs_log_data", "物料日志数据表");
        this.setSystemCode("bs");

        addColumn(new Column("bslog_inc", BsColumnDescDef.BSLOG_INC, false));
        addColumn(new Column("bslog_data", BsColumnDescDef.BSLOG_DATA));

        addIndex(new Index("pk_bs_log_data", IndexType.PRIMARY_KEY, "bslog_inc"));
    }
}
