/*
 * Declares the schema of table qc_spl_rule in its constructor, after setting the system code to
 * "qc". Most column descriptions come from QcColumnDescDef, while is_valid and remark take theirs
 * from BsColumnDescDef. It then registers a four-column primary key and a non-unique index on
 * spl_sch_code.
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
 * 严宽规则表
 */
@DbMetaData
public class QcSplRuleTable extends Table {

    public QcSplRuleTable() {
        super("qc_spl_rule", "严宽规则表");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        // qcproc_type and qcrule_type both have defaults and are both part of the primary key. Two
        // inserts for the same spl_sch_code and org_code that rely on those defaults (0 and 1)
        // therefore produce the same key, and the second one collides.
        addColumn(new Column("qcproc_type", QcColumnDescDef.QCPROC_TYPE, false)).setDefValue(0);
        addColumn(new Column("qcrule_type", QcColumnDescDef.QCRULE_TYPE, false)).setDefValue(1);
        addColumn(new Column("spl_lt_qty", QcColumnDescDef.SPL_LT_QTY, false));
        addColumn(new Column("qc_stat1", QcColumnDescDef.QC_STAT1, false));
        // spl_lt_qty1 and spl_lt_qty2 default to 0, while spl_lt_qty is given no default here.
        addColumn(new Column("spl_lt_qty1", QcColumnDescDef.SPL_LT_QTY1, false)).setDefValue(0);
        addColumn(new Column("qc_stat2", QcColumnDescDef.QC_STAT2, false));
        addColumn(new Column("spl_lt_qty2", QcColumnDescDef.SPL_LT_QTY2, false)).setDefValue(0);
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


        addIndex(new Index("pk_qc_spl_rule", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code", "qcproc_type", "qcrule_type", "org_code"}));
        addIndex(new Index("ix_qc_spl_rule_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));

    }
}
