/*
 * Declares the schema of table qc_spl_sch105e in its constructor, with system code "qc". After the
 * key columns come spl_type, spl_code and spl_qty, followed by twenty-six columns aql01 through
 * aql26 and a remark. Every column except remark passes false as the third Column argument. The
 * table closes with a four-column primary key and a non-unique index on spl_sch_code.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 105E抽样表
 */
@DbMetaData
public class QcSplSch105eTable extends Table {

    public QcSplSch105eTable() {
        super("qc_spl_sch105e", "105E抽样表");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        addColumn(new Column("spl_type", QcColumnDescDef.SPL_TYPE, false));
        addColumn(new Column("spl_code", QcColumnDescDef.SPL_CODE, false));
        addColumn(new Column("spl_qty", QcColumnDescDef.SPL_QTY, false));
        // The constants AQL01 to AQL26 line up one to one with the columns aql01 to aql26. Each
        // column's description is therefore the constant carrying the same two-digit suffix as its
        // name, and the count is twenty-six on both sides.
        addColumn(new Column("aql01", QcColumnDescDef.AQL01, false));
        addColumn(new Column("aql02", QcColumnDescDef.AQL02, false));
        addColumn(new Column("aql03", QcColumnDescDef.AQL03, false));
        addColumn(new Column("aql04", QcColumnDescDef.AQL04, false));
        addColumn(new Column("aql05", QcColumnDescDef.AQL05, false));
        addColumn(new Column("aql06", QcColumnDescDef.AQL06, false));
        addColumn(new Column("aql07", QcColumnDescDef.AQL07, false));
        addColumn(new Column("aql08", QcColumnDescDef.AQL08, false));
        addColumn(new Column("aql09", QcColumnDescDef.AQL09, false));
        addColumn(new Column("aql10", QcColumnDescDef.AQL10, false));
        addColumn(new Column("aql11", QcColumnDescDef.AQL11, false));
        addColumn(new Column("aql12", QcColumnDescDef.AQL12, false));
        addColumn(new Column("aql13", QcColumnDescDef.AQL13, false));
        addColumn(new Column("aql14", QcColumnDescDef.AQL14, false));
        addColumn(new Column("aql15", QcColumnDescDef.AQL15, false));
        addColumn(new Column("aql16", QcColumnDescDef.AQL16, false));
        addColumn(new Column("aql17", QcColumnDescDef.AQL17, false));
        addColumn(new Column("aql18", QcColumnDescDef.AQL18, false));
        addColumn(new Column("aql19", QcColumnDescDef.AQL19, false));
        addColumn(new Column("aql20", QcColumnDescDef.AQL20, false));
        addColumn(new Column("aql21", QcColumnDescDef.AQL21, false));
        addColumn(new Column("aql22", QcColumnDescDef.AQL22, false));
        addColumn(new Column("aql23", QcColumnDescDef.AQL23, false));
        addColumn(new Column("aql24", QcColumnDescDef.AQL24, false));
        addColumn(new Column("aql25", QcColumnDescDef.AQL25, false));
        addColumn(new Column("aql26", QcColumnDescDef.AQL26, false));
        addColumn(new Column("remark", QcColumnDescDef.REMARK));

        // Unlike the qc_spl_sch1916 tables, this key adds spl_type to spl_sch_code, seq and
        // org_code. For example, one scheme and org may hold seq 1 once for each distinct spl_type
        // value, rather than once in total.
        addIndex(new Index("pk_qc_spl_sch105e", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code", "seq","spl_type", "org_code"}));
        addIndex(new Index("ix_qc_spl_sch105e_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
    }
}
