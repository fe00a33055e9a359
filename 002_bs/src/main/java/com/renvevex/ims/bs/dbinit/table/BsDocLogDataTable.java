/*
 * Defines the bs_doc_log_data table for system code bs, which holds the log data for a document
 * log entry. It is keyed by doclog_code, the same column that keys bs_doc_log, so each log entry
 * has at most one data row.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 单据日志数据表.
 */
@DbMetaData
public class BsDocLogDataTable extends Table {

    /**
     * constructor method.
     */
    public BsDocLogDataTable() {
        // doclog_data is added without the false third argument, unlike the key column.
        super("bs_doc_log_data", "单据日志数据表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 单据日志编号
        this.addColumn(new Column("doclog_code", BsColumnDescDef.DOCLOG_CODE, false));
        // 日志数据
        this.addColumn(new Column("doclog_data", BsColumnDescDef.DOCLOG_DATA));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_doc_log_data", IndexType.PRIMARY_KEY, new String[] {"doclog_code"}));
       
        
    }

}
