/*
 * Declares the bs_eam_log table of the bs system. The constructor passes the table code and
 * description to Table, then registers nine columns, a partition rule and four indexes, all kept
 * in the inherited Table state. The partition settings name evt_date, with a yearly cycle and a
 * cycle value of 1. This describes partitions that each span one year of event dates.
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
 * 描述：EAM日志表
 */
@DbMetaData
public class BsEamLogTable extends Table {
    public BsEamLogTable(){
        super("bs_eam_log","EAM日志表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("eamlog_inc", BsColumnDescDef.EAMLOG_INC,false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("evt_code", BsColumnDescDef.EVT_CODE,false));
        this.addColumn(new Column("evt_date", BsColumnDescDef.EVT_DATE,false));
        this.addColumn(new Column("evt_by", BsColumnDescDef.EVT_BY,false));
        this.addColumn(new Column("eam_code", BsColumnDescDef.EAM_CODE));
        this.addColumn(new Column("eam_model_code", BsColumnDescDef.EAM_MODEL_CODE,false));
        this.addColumn(new Column("eam_model_src", BsColumnDescDef.EAM_MODE_SRC,false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //分区列
        this.setPartitionColumnCode("evt_date");
        //分区周期
        this.setPartitionCycleType(PartitionCycleType.YEAR);
        //周期值
        this.setCycleValue(1);
        //索引
        this.addIndex(new Index("pk_bs_eam_log", IndexType.PRIMARY_KEY,new String[]{"eamlog_inc"}));
        // The primary key is eamlog_inc alone. These three non-unique indexes each cover one code
        // column (asset, event and model), so many log rows may share any one of those codes.
        this.addIndex(new Index("ix_bs_eam_log_1", IndexType.NON_UNIQUE,new String[]{"eam_code"}));
        this.addIndex(new Index("ix_bs_eam_log_2", IndexType.NON_UNIQUE,new String[]{"evt_code"}));
        this.addIndex(new Index("ix_bs_eam_log_3", IndexType.NON_UNIQUE,new String[]{"eam_model_code"}));

    }
}
