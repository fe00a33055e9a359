/*
 * Declares the smt_tray_bind table. The constructor names the table, sets system code smt and
 * registers twenty-three columns. It then adds a primary key on tray_bind_inc, five single-column
 * non-unique indexes, and partitioning on created_date with a YEAR cycle.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/**
 * 第三方系统TRAY盘器件绑定表(smt_tray_bind)
 */
@DbMetaData
public class SmtTrayBindTable extends Table {

    public SmtTrayBindTable() {
        super("smt_tray_bind", "第三方系统TRAY盘器件绑定表");
        setSystemCode("smt");
        // tray_bind_inc is the only primary-key column set below, so each row is identified by it
        // alone.
        addColumn(new Column("tray_bind_inc", SmtColumnDescDef.TRAY_BIND_INC, false));
        addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mn_inc", SmtColumnDescDef.MN_INC, false));
        addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE , false));
        addColumn(new Column("wp_code", SmtColumnDescDef.WP_CODE , false));
        addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE , false));
        addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE , false));
        addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE , false));
        addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE , false));
        addColumn(new Column("mtrl_code", SmtColumnDescDef.MTRL_CODE , false));
        addColumn(new Column("is_main", SmtColumnDescDef.IS_MAIN , false));
        addColumn(new Column("main_code", SmtColumnDescDef.MAIN_CODE , false));
        addColumn(new Column("lpn_id", SmtColumnDescDef.LPN_ID, false));
        addColumn(new Column("lpn", SmtColumnDescDef.LPN));
        addColumn(new Column("tray_code", SmtColumnDescDef.TRAY_CODE , false));
        addColumn(new Column("tray_bind_stat", SmtColumnDescDef.TRAY_BIND_STAT , false));
        // The default here is BigDecimal.ZERO rather than an int 0 as in the other tables,
        // attached through the value addColumn returns. No other column in this table gets a
        // default.
        addColumn(new Column("bind_qty", SmtColumnDescDef.BIND_QTY , false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("bind_by", SmtColumnDescDef.BIND_BY));
        addColumn(new Column("bind_date", SmtColumnDescDef.BIND_DATE));
        addColumn(new Column("unbind_by", SmtColumnDescDef.UNBIND_BY));
        addColumn(new Column("unbind_date", SmtColumnDescDef.UNBIND_DATE));
        addColumn(new Column("psp_x", SmtColumnDescDef.PSP_X , false));
        addColumn(new Column("psp_y", SmtColumnDescDef.PSP_Y , false));
        addIndex(new Index("pk_smt_tray_bind", IndexType.PRIMARY_KEY, new String[]{"tray_bind_inc"}));
        // Each of the five indexes covers one column (mn_inc, tray_code, lpn, lpn_id, mo_code), so
        // a filter on any one of them has its own index. No index covers a combination of columns.
        addIndex(new Index("ix_smt_tray_bind_1", IndexType.NON_UNIQUE, new String[]{"mn_inc"}));
        addIndex(new Index("ix_smt_tray_bind_2", IndexType.NON_UNIQUE, new String[]{"tray_code"}));
        addIndex(new Index("ix_smt_tray_bind_3", IndexType.NON_UNIQUE, new String[]{"lpn"}));
        addIndex(new Index("ix_smt_tray_bind_4", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        addIndex(new Index("ix_smt_tray_bind_5", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        // The three partition calls form one setting: rows split on created_date by a YEAR cycle
        // with cycle value 1, where smt_wp_board uses MONTH with 6.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);
    }
}
