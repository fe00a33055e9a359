/*
 * Defines the bs_dev_proconf table for system code bs, which pairs a processing scheme code with
 * an SMT model program. Both columns form the primary key, so one scheme can map to several
 * programs but each pair can appear only once. remark is the only column added without false as
 * its third argument.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 程序配置示例表.
 */
@DbMetaData
public class BsDevProconfTable extends Table {

    /**
     * constructor method.
     */
    public BsDevProconfTable() {
        // The primary key name pk_bs_dev_proconf below is derived from the table name given here.
        super("bs_dev_proconf", "程序配置示例表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 加工方案代码
        this.addColumn(new Column("pro_sch_code", BsColumnDescDef.PRO_SCH_CODE, false));
        // SMT机型程式
        this.addColumn(new Column("smt_model_pro", BsColumnDescDef.SMT_MODEL_PRO, false));
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dev_proconf", IndexType.PRIMARY_KEY, new String[] {"pro_sch_code", "smt_model_pro"}));
        
    }

}
