/*
 * Declares the schema of table qc_spl_sch1916jl_f in its constructor, with system code "qc". The
 * physical name has an underscore before f, which the class name lacks. Alongside the key columns
 * it adds bat_b, bat_e, nine columns spl_f01 through spl_f09, and a remark described by
 * BsColumnDescDef.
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
 * 1916计量型抽样F法参数
 */
@DbMetaData
public class QcSplSch1916jlfTable extends Table {

    public QcSplSch1916jlfTable() {
        super("qc_spl_sch1916jl_f", "1916计量型F法参数");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        addColumn(new Column("bat_b", QcColumnDescDef.BAT_B, false));
        addColumn(new Column("bat_e", QcColumnDescDef.BAT_E, false));
        // Like the key and bat_ columns, every spl_f column passes false as the third Column
        // argument; only remark uses the two-argument form.
        addColumn(new Column("spl_f01", QcColumnDescDef.SPL_F01, false));
        addColumn(new Column("spl_f02", QcColumnDescDef.SPL_F02, false));
        addColumn(new Column("spl_f03", QcColumnDescDef.SPL_F03, false));
        addColumn(new Column("spl_f04", QcColumnDescDef.SPL_F04, false));
        addColumn(new Column("spl_f05", QcColumnDescDef.SPL_F05, false));
        addColumn(new Column("spl_f06", QcColumnDescDef.SPL_F06, false));
        addColumn(new Column("spl_f07", QcColumnDescDef.SPL_F07, false));
        addColumn(new Column("spl_f08", QcColumnDescDef.SPL_F08, false));
        addColumn(new Column("spl_f09", QcColumnDescDef.SPL_F09, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Both index names repeat the physical table name with its _f suffix. Renaming the table
        // while keeping this pattern means changing these two names as well.
        addIndex(new Index("pk_qc_spl_sch1916jl_f", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code", "seq", "org_code"}));
        addIndex(new Index("ix_qc_spl_sch1916jl_f_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
    }
}
