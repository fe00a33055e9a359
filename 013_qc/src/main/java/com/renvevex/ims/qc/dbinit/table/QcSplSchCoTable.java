/*
 * Declares the schema of table qc_spl_sch_co in its constructor, with system code "qc". Unlike the
 * other tables here it has no org_code column, so its rows are not divided by organization. It
 * holds bat_b and bat_e, three genl columns, four spcl columns and a remark, with all but remark
 * passing false as the third Column argument.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 样本量字码表
 */
@DbMetaData
public class QcSplSchCoTable extends Table {

    public QcSplSchCoTable() {
        super("qc_spl_sch_co", "样本量字码表");

        this.setSystemCode("qc");

        addColumn(new Column("spl_sch_co_code", QcColumnDescDef.SPL_SCH_CO_CODE, false));
        addColumn(new Column("bat_b", QcColumnDescDef.BAT_B, false));
        addColumn(new Column("bat_e", QcColumnDescDef.BAT_E, false));
        addColumn(new Column("genl1", QcColumnDescDef.GENL1, false));
        addColumn(new Column("genl2", QcColumnDescDef.GENL2, false));
        addColumn(new Column("genl3", QcColumnDescDef.GENL3, false));
        addColumn(new Column("spcl1", QcColumnDescDef.SPCL1, false));
        addColumn(new Column("spcl2", QcColumnDescDef.SPCL2, false));
        addColumn(new Column("spcl3", QcColumnDescDef.SPCL3, false));
        addColumn(new Column("spcl4", QcColumnDescDef.SPCL4, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The primary key is spl_sch_co_code alone, so each code value can occupy only one row
        // across all organizations. No secondary index is declared for this table.
        addIndex(new Index("pk_qc_spl_sch_co", IndexType.PRIMARY_KEY, new String[]{"spl_sch_co_code"}));
    }
}
