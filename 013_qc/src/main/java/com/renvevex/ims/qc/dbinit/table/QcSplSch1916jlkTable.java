/*
 * Declares the schema of table qc_spl_sch1916jl_k in its constructor, with system code "qc". The
 * physical name has an underscore before k, which the class name lacks. Alongside the key columns
 * it adds bat_b, bat_e, nine columns spl_k01 through spl_k09, and a remark described by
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
 * 1916计量型抽样K法参数
 */
@DbMetaData
public class QcSplSch1916jlkTable extends Table {

    public QcSplSch1916jlkTable() {
        super("qc_spl_sch1916jl_k", "1916计量型K法参数");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        addColumn(new Column("bat_b", QcColumnDescDef.BAT_B, false));
        addColumn(new Column("bat_e", QcColumnDescDef.BAT_E, false));
        // Like the key and bat_ columns, every spl_k column passes false as the third Column
        // argument; only remark uses the two-argument form.
        addColumn(new Column("spl_k01", QcColumnDescDef.SPL_K01, false));
        addColumn(new Column("spl_k02", QcColumnDescDef.SPL_K02, false));
        addColumn(new Column("spl_k03", QcColumnDescDef.SPL_K03, false));
        addColumn(new Column("spl_k04", QcColumnDescDef.SPL_K04, false));
        addColumn(new Column("spl_k05", QcColumnDescDef.SPL_K05, false));
        addColumn(new Column("spl_k06", QcColumnDescDef.SPL_K06, false));
        addColumn(new Column("spl_k07", QcColumnDescDef.SPL_K07, false));
        addColumn(new Column("spl_k08", QcColumnDescDef.SPL_K08, false));
        addColumn(new Column("spl_k09", QcColumnDescDef.SPL_K09, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Both index names repeat the physical table name with its _k suffix. Renaming the table
        // while keeping this pattern means changing these two names as well.
        addIndex(new Index("pk_qc_spl_sch1916jl_k", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code", "seq", "org_code"}));
        addIndex(new Index("ix_qc_spl_sch1916jl_k_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
    }
}
