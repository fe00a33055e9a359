/*
 * Describes the mes_sruse table for the mes system as a Table subclass whose constructor registers
 * columns, partitioning settings and indexes in order. Columns and indexes are linked only by name
 * strings, so every column an Index lists must match an added column name exactly.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 *<p>Table comment:锡膏胶水日志表</p>
 */
@DbMetaData
public class MesSruseTable extends Table {
    public MesSruseTable() {
        super("mes_sruse", "锡膏胶水日志表");
        setSystemCode("mes");
        Column column;
        addColumn(new Column("messr_inc", MesColumnDescDef.MESSR_INC, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn_id", MesColumnDescDef.LPN_ID, false));
        addColumn(new Column("lpn", MesColumnDescDef.LPN, false));
        addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("sr_date", MesColumnDescDef.SR_DATE));
        // addColumn hands back the Column it registered, which is kept here so its default of 5
        // can be set; sr_stat is the only column in this table given a default.
        column = addColumn(new Column("sr_stat", MesColumnDescDef.SR_STAT, false));
        column.setDefValue(5);
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE));
        addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // Partitions by created_date with a monthly cycle type and a cycle value of 6.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);
        addIndex(new Index("pk_mes_sruse", IndexType.PRIMARY_KEY, "messr_inc"));
        addIndex(new Index("ix_mes_sruse_1", IndexType.NON_UNIQUE, "lpn_id"));
        addIndex(new Index("ix_mes_sruse_2", IndexType.NON_UNIQUE, "lpn"));
        addIndex(new Index("ix_mes_sruse_3", IndexType.NON_UNIQUE, "mtrl_code"));
        addIndex(new Index("ix_mes_sruse_4", IndexType.NON_UNIQUE, "mo_code"));
    }
}
