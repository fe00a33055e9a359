/*
 * Defines smt_mo_cah under system code smt. Its fifteen columns tie an mo_code to an LPN, a
 * material, a wp/dev/sub/pos location and a used quantity. Besides the mo_cah_id primary key, it
 * adds four single-column non-unique indexes. It is the only table in this set partitioned by year
 * rather than by month.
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
 * BO:工单缓存表
 */
@DbMetaData
public class SmtMoCahTable extends Table {

    public SmtMoCahTable() {
        super("smt_mo_cah", "工单缓存表");
        this.setSystemCode("smt");
        // Every column here except lpn and remark is passed false as the third argument.
        this.addColumn(new Column("mo_cah_id", SmtColumnDescDef.MO_CAH_ID, false));
        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("mn_inc", SmtColumnDescDef.MN_INC, false));
        this.addColumn(new Column("ld_inc", SmtColumnDescDef.LD_INC, false));
        this.addColumn(new Column("lpn_id", SmtColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("lpn", SmtColumnDescDef.LPN));
        this.addColumn(new Column("mtrl_code", SmtColumnDescDef.MTRL_CODE, false));
        // wp_code, dev_code, sub_code and pos_code each default to the string "-". Each default is
        // set on what addColumn returns for that column.
        this.addColumn(new Column("wp_code", SmtColumnDescDef.WP_CODE, false)).setDefValue("-");
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE, false)).setDefValue("-");
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE, false)).setDefValue("-");
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE, false)).setDefValue("-");
        // used_qty defaults to BigDecimal.ZERO, so the numeric default is an exact decimal rather
        // than a double.
        this.addColumn(new Column("used_qty", SmtColumnDescDef.USED_QTY, false)).setDefValue(BigDecimal.ZERO);
        // is_s_cmp defaults to the lower-case "n", the same default given to the flag columns in
        // smt_mo_rel, smt_queue and smt_resuck.
        this.addColumn(new Column("is_s_cmp", SmtColumnDescDef.IS_S_CMP, false)).setDefValue("n");
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        this.addIndex(new Index("pk_smt_mo_cah", IndexType.PRIMARY_KEY, new String[]{"mo_cah_id"}));
        // The four indexes are all single-column. A filter on mo_code alone can use
        // ix_smt_mo_cah_1, but no index here covers two of these columns together, such as mo_code
        // with lpn_id.
        this.addIndex(new Index("ix_smt_mo_cah_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_mo_cah_2", IndexType.NON_UNIQUE, new String[]{"mn_inc"}));
        this.addIndex(new Index("ix_smt_mo_cah_3", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_smt_mo_cah_4", IndexType.NON_UNIQUE, new String[]{"ld_inc"}));

        // Partitions on created_date with a YEAR cycle and a cycle value of 1, where the other
        // partitioned tables here use MONTH with 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.YEAR);
        this.setCycleValue(1);
    }
}
