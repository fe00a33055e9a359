/*
 * Declares the schema of table qc_spl_prj entirely inside its constructor. The table name and
 * description go to the Table superclass, and the system code is set to "qc". Columns and two
 * indexes are then registered through the inherited addColumn and addIndex methods. Every column
 * description is taken from a QcColumnDescDef constant, so a description change is made in that
 * class rather than here.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 检验分类明细表
 */
@DbMetaData
public class QcSplPrjTable extends Table {

    /**
     * Four groups of columns are set up here. The three key columns plus spl_prj_code,
     * spl_sch_code, val_src_type and spl_count pass false as the third Column argument. spl_lev
     * and aql pass true. The remaining columns use the two-argument form.
     */
    public QcSplPrjTable() {
        super("qc_spl_prj", "检验分类明细表");

        this.setSystemCode("qc");

        addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spl_type_code", QcColumnDescDef.SPL_TYPE_CODE, false));
        addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        addColumn(new Column("spl_prj_code", QcColumnDescDef.SPL_PRJ_CODE, false));
        addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        addColumn(new Column("spl_lev", QcColumnDescDef.SPL_LEV, true));
        addColumn(new Column("aql", QcColumnDescDef.AQL, true));
        addColumn(new Column("fix_spl_sqty", QcColumnDescDef.FIX_SPL_SQTY));
        addColumn(new Column("spl_ac", QcColumnDescDef.SPL_AC));
        addColumn(new Column("spl_re", QcColumnDescDef.SPL_RE));
        addColumn(new Column("spl_tool_code", QcColumnDescDef.SPL_TOOL_CODE));
        addColumn(new Column("val_src_type", QcColumnDescDef.VAL_SRC_TYPE, false));
        addColumn(new Column("spl_std", QcColumnDescDef.SPL_STD));
        // addColumn returns an object that accepts setDefValue, so the default of 1 is attached in
        // the same statement; the us_ columns below use the same chaining with the string "y".
        addColumn(new Column("spl_count", QcColumnDescDef.SPL_COUNT, false))
                .setDefValue(1);
        addColumn(new Column("wp_code", QcColumnDescDef.WP_CODE));
        addColumn(new Column("us_iqc", QcColumnDescDef.US_IQC)).setDefValue("y");
        addColumn(new Column("us_ov", QcColumnDescDef.US_OV)).setDefValue("y");
        addColumn(new Column("us_is", QcColumnDescDef.US_IS)).setDefValue("y");
        addColumn(new Column("us_fq", QcColumnDescDef.US_FQ)).setDefValue("y");
        addColumn(new Column("us_lq", QcColumnDescDef.US_LQ)).setDefValue("y");
        addColumn(new Column("us_ol", QcColumnDescDef.US_OL)).setDefValue("y");
        addColumn(new Column("us_fqc", QcColumnDescDef.US_FQC)).setDefValue("y");
        addColumn(new Column("us_oqc", QcColumnDescDef.US_OQC)).setDefValue("y");
        addColumn(new Column("us_ldqc", QcColumnDescDef.US_LDQC)).setDefValue("y");
        addColumn(new Column("us_rtqc", QcColumnDescDef.US_RTQC)).setDefValue("y");
        addColumn(new Column("us_out", QcColumnDescDef.US_OUT)).setDefValue("y");
        addColumn(new Column("us_pqc", QcColumnDescDef.PQC).setDefValue("y"));
        addColumn(new Column("us_ol_range", QcColumnDescDef.US_OL_RANGE));
        addColumn(new Column("remark", QcColumnDescDef.REMARK));

        // A row is identified by spl_type_code, seq and org_code together. For example, seq 1 may
        // appear under two different spl_type_code values, or under two orgs, but a second row
        // with all three values equal collides with the key.
        addIndex(new Index("pk_qc_spl_prj", IndexType.PRIMARY_KEY, new String[]{"spl_type_code", "seq", "org_code"}));
        addIndex(new Index("ix_qc_spl_prj_1", IndexType.NON_UNIQUE, new String[]{"spl_type_code"}));

    }
}
