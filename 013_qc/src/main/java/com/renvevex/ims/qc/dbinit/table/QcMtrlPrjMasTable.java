/*
 * Defines the qc_mtrl_prj_mas table, keyed by material, seq and organization code. The constructor
 * registers the name and description, sets system code "qc", adds five columns and then the
 * primary key.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcMtrlPrjMasTable.java
 * @功能: 机加物料检验标准明细表
 */
@DbMetaData
public class QcMtrlPrjMasTable extends Table {

    public QcMtrlPrjMasTable() {
        super("qc_mtrl_prj_mas", "机加物料检验标准明细表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        this.addColumn(new Column("qctp_codes", QcColumnDescDef.QCTP_CODES));
        // us_qctp defaults to "n". It and qctp_codes use the two-argument Column constructor, with
        // no third flag.
        this.addColumn(new Column("us_qctp", QcColumnDescDef.US_QCTP)).setDefValue("n");
        this.addIndex(new Index("pk_qc_mtrl_prj_mas", IndexType.PRIMARY_KEY,
                new String[]{"mtrl_code", "seq", "org_code"}));
    }
}
