/*
 * Declares the schema of table qc_spl_sch1916jl in its constructor, with system code "qc". It
 * holds the key columns, bat_b and bat_e, nine columns spl_jl01 through spl_jl09, and a remark
 * whose description comes from BsColumnDescDef. The qc_spl_sch1916jl_f, qc_spl_sch1916jl_k and
 * qc_spl_sch1916js tables share this exact shape and key; only the prefix of the nine numbered
 * columns differs.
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
 * 1916计量型抽样表
 */
@DbMetaData
public class QcSplSch1916jlTable extends Table {

    public QcSplSch1916jlTable() {
        super("qc_spl_sch1916jl", "1916计量型抽样表");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        addColumn(new Column("bat_b", QcColumnDescDef.BAT_B, false));
        addColumn(new Column("bat_e", QcColumnDescDef.BAT_E, false));
        addColumn(new Column("spl_jl01", QcColumnDescDef.SPL_JL01, false));
        addColumn(new Column("spl_jl02", QcColumnDescDef.SPL_JL02, false));
        addColumn(new Column("spl_jl03", QcColumnDescDef.SPL_JL03, false));
        addColumn(new Column("spl_jl04", QcColumnDescDef.SPL_JL04, false));
        addColumn(new Column("spl_jl05", QcColumnDescDef.SPL_JL05, false));
        addColumn(new Column("spl_jl06", QcColumnDescDef.SPL_JL06, false));
        addColumn(new Column("spl_jl07", QcColumnDescDef.SPL_JL07, false));
        addColumn(new Column("spl_jl08", QcColumnDescDef.SPL_JL08, false));
        addColumn(new Column("spl_jl09", QcColumnDescDef.SPL_JL09, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key is spl_sch_code, seq and org_code, so each seq appears once per scheme and org.
        // bat_b and bat_e are not part of the key, so the key alone does not make their pair
        // unique within a scheme.
        addIndex(new Index("pk_qc_spl_sch1916jl", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code", "seq", "org_code"}));
        addIndex(new Index("ix_qc_spl_sch1916jl_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
    }
}
