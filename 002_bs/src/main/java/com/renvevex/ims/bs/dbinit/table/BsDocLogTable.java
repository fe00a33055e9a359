/*
 * Defines the bs_doc_log document event log for system code bs. Each row records an event code,
 * date and executor for an organization, with an optional document code and a source type. The
 * table is partitioned by month on evt_date with a cycle value of 6, and is keyed by doclog_code.
 * bs_doc_log_data uses the same doclog_code key for the log data.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * 单据日志表.
 */
@DbMetaData
public class BsDocLogTable extends Table {

    /**
     * constructor method.
     */
    public BsDocLogTable() {
        super("bs_doc_log", "单据日志表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 单据日志编号
        this.addColumn(new Column("doclog_code", BsColumnDescDef.DOCLOG_CODE, false));
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 事件代码
        this.addColumn(new Column("evt_code", BsColumnDescDef.EVT_CODE, false));
        // 事件日期
        this.addColumn(new Column("evt_date", BsColumnDescDef.EVT_DATE, false));
        // 事件执行者
        this.addColumn(new Column("evt_by", BsColumnDescDef.EVT_BY, false));
        // 单据编号
        this.addColumn(new Column("doc_code", BsColumnDescDef.DOC_CODE));
        // 单据来源类型
        this.addColumn(new Column("doc_src_type", BsColumnDescDef.DOC_SRC_TYPE, false));
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
      
        
        // 按事件日期月分区
        this.setPartitionColumnCode("evt_date");
        // The cycle type and partition column work as a pair, so rows are split by the month of
        // evt_date.
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
        
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_doc_log", IndexType.PRIMARY_KEY, new String[] {"doclog_code"}));
        // 索引：ix_bsdoc_log_3 / ix_bsdoc_log_4
        this.addIndex(new Index("ix_bsdoc_log_3", IndexType.NON_UNIQUE, new String[] {"evt_code"}));
        // doc_code is optional but has a non-unique index, so the events of one document can be
        // listed; many log rows may share the same document code.
        this.addIndex(new Index("ix_bsdoc_log_4", IndexType.NON_UNIQUE, new String[] {"doc_code"}));
        
    }

}
