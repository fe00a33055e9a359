/*
 * Declares the schema of table qc_spl_sch1916js in its constructor, with system code "qc". It
 * holds the key columns, bat_b and bat_e, nine columns spl_js01 through spl_js09, and a remark
 * whose description comes from BsColumnDescDef. Its key and secondary index match those of the
 * qc_spl_sch1916jl tables.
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
 * 1916计数型抽样表
 */
@DbMetaData
public class QcSplSch1916jsTable extends Table {

    public QcSplSch1916jsTable() {
        super("qc_spl_sch1916js", "1916计数型抽样表");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        addColumn(new Column("bat_b", QcColumnDescDef.BAT_B, false));
        addColumn(new Column("bat_e", QcColumnDescDef.BAT_E, false));
        // The nine spl_js columns each pass false as the third Column argument and take the
        // QcColumnDescDef constant with the same two-digit suffix.
        addColumn(new Column("spl_js01", QcColumnDescDef.SPL_JS01, false));
        addColumn(new Column("spl_js02", QcColumnDescDef.SPL_JS02, false));
        addColumn(new Column("spl_js03", QcColumnDescDef.SPL_JS03, false));
        addColumn(new Column("spl_js04", QcColumnDescDef.SPL_JS04, false));
        addColumn(new Column("spl_js05", QcColumnDescDef.SPL_JS05, false));
        addColumn(new Column("spl_js06", QcColumnDescDef.SPL_JS06, false));
        addColumn(new Column("spl_js07", QcColumnDescDef.SPL_JS07, false));
        addColumn(new Column("spl_js08", QcColumnDescDef.SPL_JS08, false));
        addColumn(new Column("spl_js09", QcColumnDescDef.SPL_JS09, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // With spl_sch_code, seq and org_code as the key, each seq appears once per scheme and
        // org. bat_b and bat_e are not part of the key, so the key alone does not make their pair
        // unique within a scheme.
        addIndex(new Index("pk_qc_spl_sch1916js", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code", "seq", "org_code"}));
        addIndex(new Index("ix_qc_spl_sch1916js_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
    }
}
