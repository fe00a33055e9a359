/*
 * Describes the mas_tra_lb table (转运标签表) to the dbinit framework: the constructor names the table,
 * sets its system code, then registers the task, label and quantity columns and finally the key
 * and one extra index on the Table base.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasTraLbTable extends Table {
    public MasTraLbTable() {
        super("mas_tra_lb", "转运标签表");
        this.setSystemCode("mas");

        // 业务主键
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("tra_task_code", MasColumnDescDef.TRA_TASK_CODE, false));
        this.addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));

        this.addColumn(new Column("tra_qty", MasColumnDescDef.TRA_QTY, false));
        this.addColumn(new Column("tra_lb_status", MasColumnDescDef.TRA_LB_STATUS, false)).setDefValue(1);
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // 索引
        this.addIndex(new Index("pk_mas_tra_lb", IndexType.PRIMARY_KEY, "tra_task_code", "lb_code", "org_code"));
        this.addIndex(new Index("ix_mas_tra_lb_2", IndexType.NON_UNIQUE, "lb_code"));
    }
}
