/*
 * Defines smt_queue. Its rows carry an idata_id, an mo_code, a type and a source, plus the posting
 * fields is_post, post_num and post_info. Rows are keyed by smtqueue_inc, indexed separately on
 * mo_code and on idata_id, and partitioned on created_date by month with a cycle value of 6.
 * Column descriptors are drawn from both BsColumnDescDef and SmtColumnDescDef.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/**
 * 设备系统队列表
 */
@DbMetaData
public class SmtQueueTable extends Table {

    public SmtQueueTable() {
        super("smt_queue", "设备系统队列表");
        this.setSystemCode("smt");
        this.addColumn(new Column("smtqueue_inc", SmtColumnDescDef.SMTQUEUE_INC, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("idata_id", SmtColumnDescDef.IDATA_ID, false));
        this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("smtqueue_type", SmtColumnDescDef.SMTQUEUE_TYPE, false));
        // is_post starts at "n" and post_num at 0. The same three posting columns, with the same
        // defaults, appear in smt_resuck.
        this.addColumn(new Column("is_post", BsColumnDescDef.IS_POST, false)).setDefValue("n");
        this.addColumn(new Column("post_num", BsColumnDescDef.POST_NUM, false)).setDefValue(0);
        // post_info and smtqueue_src are the only columns besides remark built without false.
        this.addColumn(new Column("post_info", SmtColumnDescDef.POST_INFO));
        this.addColumn(new Column("smtqueue_src", SmtColumnDescDef.SMTQUEUE_SRC));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_smt_queue", IndexType.PRIMARY_KEY, new String[]{"smtqueue_inc"}));
        this.addIndex(new Index("ix_smt_queue_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        // idata_id has its own index, separate from the one on mo_code, so rows can be looked up
        // by either value.
        this.addIndex(new Index("ix_smt_queue_2", IndexType.NON_UNIQUE, new String[]{"idata_id"}));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
    }
}
