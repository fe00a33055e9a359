/*
 * Defines the qc_mtrl table through the Table base class, with one row per material and
 * organization. The constructor registers the name and description, sets system code "qc", adds
 * the columns with their defaults, and then adds the primary key and a mtrl_code index. Most
 * descriptions come from QcColumnDescDef, but the three pspl_fst quantity columns take theirs from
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

import java.math.BigDecimal;

/**
 * @文件: QcMtrlTable.java
 * @功能: 物料检验基础表
 */
@DbMetaData
public class QcMtrlTable extends Table {

    public QcMtrlTable() {
        super("qc_mtrl", "物料检验基础表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("spl_type_code", QcColumnDescDef.SPL_TYPE_CODE, true));
        // tspl_ctrl, ipqc_type and pspl_fst_type all default to the integer 0.
        this.addColumn(new Column("tspl_ctrl", QcColumnDescDef.TSPL_CTRL, false)).setDefValue(0);
        this.addColumn(new Column("tspl_type_code", QcColumnDescDef.TSPL_TYPE_CODE, true));
        this.addColumn(new Column("qc_lev_target", QcColumnDescDef.QC_LEV_TARGET, true));
        this.addColumn(new Column("ipqc_type", QcColumnDescDef.IPQC_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("ipqc_dpart", QcColumnDescDef.IPQC_DPART, true));
        this.addColumn(new Column("ipqc_tqty", QcColumnDescDef.IPQC_TQTY, true));
        this.addColumn(new Column("pspl_fst_type", QcColumnDescDef.PSPL_FST_TYPE, false)).setDefValue(0);
        // These three columns default to BigDecimal.ZERO rather than the int 0 used for the type
        // columns, and each passes true as the third argument.
        this.addColumn(new Column("pspl_fst_pqty", BsColumnDescDef.PSPL_FST_PQTY, true)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pspl_fst_rate", BsColumnDescDef.PSPL_FST_RATE, true)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pspl_fst_times", BsColumnDescDef.PSPL_FST_TIMES, true)).setDefValue(BigDecimal.ZERO);
        // Of the flag columns, is_pspl_lst and is_sts_qc default to "n" and is_valid defaults to
        // "y".
        this.addColumn(new Column("is_pspl_lst", QcColumnDescDef.IS_PSPL_LST, false)).setDefValue("n");
        this.addColumn(new Column("is_sts_qc", QcColumnDescDef.IS_STS_QC, false)).setDefValue("n");
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));

        this.addIndex(new Index("pk_qc_mtrl", IndexType.PRIMARY_KEY,
                new String[]{"mtrl_code", "org_code"}));
        this.addIndex(new Index("ix_qc_mtrl_1", IndexType.NON_UNIQUE,
                new String[]{"mtrl_code"}));
    }
}
