/*
 * Describes the mes_pgm_log table with system code smt. The constructor adds eleven columns and
 * three indexes, then configures partitioning. Partitioning is set through three setter calls made
 * after the indexes: the column code, the cycle type and the cycle value.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 程序日志Table对象

 */
@DbMetaData
public class MesPgmLogTable extends Table {
    public MesPgmLogTable() {
        super("mes_pgm_log", "程序日志表");
        setSystemCode("smt");

        // pgm_log_id alone is the primary key, and prod_code and pl_code each get their own
        // non-unique index below.
        addColumn(new Column("pgm_log_id", MesColumnDescDef.PGM_LOG_ID, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        // pl_code defaults to "-", while dev_code and computer_ip, added after it, get no default.
        addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE, false)).setDefValue("-");
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false));
        addColumn(new Column("bom_ver", MesColumnDescDef.BOM_VER));
        addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));
        addColumn(new Column("computer_ip", MesColumnDescDef.COMPUTER_IP));
        addColumn(new Column("attr_src_type", MesColumnDescDef.ATTR_SRC_TYPE, false));
        addColumn(new Column("pgm_log_type", MesColumnDescDef.PGM_LOG_TYPE, false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        addIndex(new Index("pk_mes_pgm_log", IndexType.PRIMARY_KEY, new String[]{"pgm_log_id"}));
        addIndex(new Index("ix_mes_pgm_log_1", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
        addIndex(new Index("ix_mes_pgm_log_2", IndexType.NON_UNIQUE, new String[]{"pl_code"}));

        // 按创建日期每1年分区
        setPartitionColumnCode("created_date");
        // The partition column is named only by the code string created_date. The cycle type YEAR
        // and the cycle value 1 are set as separate calls but are read together as one cycle.
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);
    }
}
