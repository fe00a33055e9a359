/*
 * Defines the qc_mtrl_sample table through the Table base class. The constructor registers the
 * name and description, sets system code "qc", adds the sample, material and supplier columns, and
 * then adds two indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcMtrlSampleTable.java
 * @功能: 物料检验样品表
 */
@DbMetaData
public class QcMtrlSampleTable extends Table {

    public QcMtrlSampleTable() {
        super("qc_mtrl_sample", "物料检验样品表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("qcsample_code", QcColumnDescDef.QCSAMPLE_CODE, false));
        this.addColumn(new Column("qcsample_desc", QcColumnDescDef.QCSAMPLE_DESC));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("qcsample_ver", QcColumnDescDef.QCSAMPLE_VER));
        this.addColumn(new Column("qcsample_loc", QcColumnDescDef.QCSAMPLE_LOC));
        this.addColumn(new Column("qcsample_exp", QcColumnDescDef.QCSAMPLE_EXP));
        this.addColumn(new Column("sup_code", QcColumnDescDef.SUP_CODE));
        // is_valid defaults to "y". The optional descriptive columns above use the two-argument
        // constructor.
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));

        // Unlike the other material tables, this key is the sample code plus organization.
        // mtrl_code is therefore not part of it and gets its own non-unique index below.
        this.addIndex(new Index("pk_qc_mtrl_sample", IndexType.PRIMARY_KEY,
                new String[]{"qcsample_code", "org_code"}));
        this.addIndex(new Index("ix_qc_mtrl_sample_1", IndexType.NON_UNIQUE,
                new String[]{"mtrl_code"}));
    }
}
