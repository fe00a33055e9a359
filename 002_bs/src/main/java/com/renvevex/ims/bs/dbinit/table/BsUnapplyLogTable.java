/*
 * Defines bs_unapply_log, a four-column log table whose rows are identified by unapplylog_inc and
 * grouped by unapply_global_id, with the log content held in unapply_info.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 退单日志表。
 */
@DbMetaData
public class BsUnapplyLogTable extends Table {
    public BsUnapplyLogTable() {
        super("bs_unapply_log", "退单日志表");
        setSystemCode("bs");

        //ids:退单日志自增长字段。
        addColumn(
            new Column("unapplylog_inc", BsColumnDescDef.UNAPPLYLOG_INC, false)
        );
        //ids:退单全局标识。
        addColumn(
            new Column("unapply_global_id", BsColumnDescDef.UNAPPLY_GLOBAL_ID, false)
        );
        //ids:退单信息。
        addColumn(
            new Column("unapply_info", BsColumnDescDef.UNAPPLY_INFO, false)
        );
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );



        // The key is unapplylog_inc alone with no organisation column, so each value identifies
        // one row across the whole table.
        addIndex(
            new Index("pk_bs_unapply_log" , IndexType.PRIMARY_KEY ,
                new String[]{"unapplylog_inc"} )
        );


        // unapply_global_id is indexed as non-unique, so several log rows can share one global id.
        addIndex(
            new Index("ix_bs_unapply_log_1" , IndexType.NON_UNIQUE ,
                new String[]{"unapply_global_id"} )
        );


    }
}
