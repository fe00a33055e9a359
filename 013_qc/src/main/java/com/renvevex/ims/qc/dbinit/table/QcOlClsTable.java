/*
 * Defines the qc_ol_cls table through the Table base class, keyed by class code and organization
 * code. The constructor registers the name and description, sets system code "qc", adds six
 * columns and then adds two indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcOlClsTable.java
 * @功能: 巡检项目表
 */
@DbMetaData
public class QcOlClsTable extends Table {

    public QcOlClsTable() {
        super("qc_ol_cls", "巡检项目表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ol_cls_code", QcColumnDescDef.OL_CLS_CODE, false));
        this.addColumn(new Column("ol_cls_name", QcColumnDescDef.OL_CLS_NAME, false));
        // ng_acc_code uses the two-argument constructor, unlike ol_cls_code and ol_cls_name, which
        // pass false.
        this.addColumn(new Column("ng_acc_code", QcColumnDescDef.NG_ACC_CODE));
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
        // The non-unique index below covers ol_cls_code alone, which is the leading column of this
        // key.
        this.addIndex(new Index("pk_qc_ol_cls", IndexType.PRIMARY_KEY,
                new String[]{"ol_cls_code", "org_code"}));
        this.addIndex(new Index("ix_qc_ol_cls_1", IndexType.NON_UNIQUE,
                new String[]{"ol_cls_code"}));

    }
}
