/*
 * Defines the qc_mtrl_prj table through the Table base class; its rows are numbered by seq for
 * each material and organization. The constructor registers the name and description and sets
 * system code "qc". It then adds key and sampling columns, a run of us_ flag columns, and finally
 * the primary key and a mtrl_code index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcMtrlPrjTable.java
 * @功能: 物料检验标准明细表
 */
@DbMetaData
public class QcMtrlPrjTable extends Table {

    public QcMtrlPrjTable() {
        super("qc_mtrl_prj", "物料检验标准明细表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        this.addColumn(new Column("spl_prj_code", QcColumnDescDef.SPL_PRJ_CODE, false));
        this.addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
        // spl_lev and aql pass true as the third argument, while spl_prj_code, spl_sch_code and
        // val_src_type pass false.
        this.addColumn(new Column("spl_lev", QcColumnDescDef.SPL_LEV, true));
        this.addColumn(new Column("aql", QcColumnDescDef.AQL, true));
        this.addColumn(new Column("fix_spl_sqty", QcColumnDescDef.FIX_SPL_SQTY));
        this.addColumn(new Column("spl_ac", QcColumnDescDef.SPL_AC));
        this.addColumn(new Column("spl_re", QcColumnDescDef.SPL_RE));
        this.addColumn(new Column("spl_tool_code", QcColumnDescDef.SPL_TOOL_CODE));
        this.addColumn(new Column("val_src_type", QcColumnDescDef.VAL_SRC_TYPE, false));
        this.addColumn(new Column("spl_std", QcColumnDescDef.SPL_STD));
        // spl_count defaults to 1. Here setDefValue is chained on the result of addColumn, whereas
        // the us_ columns below call it on the Column before it is added.
        this.addColumn(new Column("spl_count", QcColumnDescDef.SPL_COUNT, false)).setDefValue(1);
        this.addColumn(new Column("wp_code", QcColumnDescDef.WP_CODE));
        // Each of the twelve us_ flag columns from here through us_pqc defaults to "y".
        // us_ol_range, which follows them, has no default.
        this.addColumn(new Column("us_iqc", QcColumnDescDef.US_IQC).setDefValue("y"));
        this.addColumn(new Column("us_ov", QcColumnDescDef.US_OV).setDefValue("y"));
        this.addColumn(new Column("us_is", QcColumnDescDef.US_IS).setDefValue("y"));
        this.addColumn(new Column("us_fq", QcColumnDescDef.US_FQ).setDefValue("y"));
        this.addColumn(new Column("us_lq", QcColumnDescDef.US_LQ).setDefValue("y"));
        this.addColumn(new Column("us_ol", QcColumnDescDef.US_OL).setDefValue("y"));
        this.addColumn(new Column("us_fqc", QcColumnDescDef.US_FQC).setDefValue("y"));
        this.addColumn(new Column("us_oqc", QcColumnDescDef.US_OQC).setDefValue("y"));
        this.addColumn(new Column("us_ldqc", QcColumnDescDef.US_LDQC).setDefValue("y"));
        this.addColumn(new Column("us_rtqc", QcColumnDescDef.US_RTQC).setDefValue("y"));
        this.addColumn(new Column("us_out", QcColumnDescDef.US_OUT).setDefValue("y"));
        this.addColumn(new Column("us_pqc", QcColumnDescDef.PQC).setDefValue("y"));
        this.addColumn(new Column("us_ol_range", QcColumnDescDef.US_OL_RANGE));
        this.addColumn(new Column("sku_code", QcColumnDescDef.SKU_CODE));
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
        // Because seq is in the key, one material can have many rows; the non-unique index below
        // covers mtrl_code alone.
        this.addIndex(new Index("pk_qc_mtrl_prj", IndexType.PRIMARY_KEY,
                new String[]{"mtrl_code", "seq", "org_code"}));
        this.addIndex(new Index("ix_qc_mtrl_prj_1", IndexType.NON_UNIQUE,
                new String[]{"mtrl_code"}));
    }
}
