/*
 * Defines the bs_eam_log_data table for system code bs, which holds EAM log data keyed by
 * eamlog_inc alone, so each key has at most one data row. It has the same two-column shape as
 * bs_doc_log_data: a key column added with false as its third argument and a data column added
 * without it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * EAM日志数据表.
 */
@DbMetaData
public class BsEamLogDataTable extends Table {

    /**
     * constructor method.
     */
    public BsEamLogDataTable() {
        // No secondary index is declared, so reads go through eamlog_inc.
        super("bs_eam_log_data", "EAM日志数据表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // EAM日志自增主键
        this.addColumn(new Column("eamlog_inc", BsColumnDescDef.EAMLOG_INC, false));
        // 日志数据
        this.addColumn(new Column("eamlog_data", BsColumnDescDef.EAMLOG_DATA));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_eam_log_data", IndexType.PRIMARY_KEY, new String[] {"eamlog_inc"}));
       
        
    }

}
