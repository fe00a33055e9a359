/*
 * Defines the qc_ol_chk_type table through the Table base class, keyed by type code and
 * organization code. The constructor registers the name and description, sets system code "qc",
 * adds five columns and then adds two indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcOlChkTypeTable.java
 * @功能: 巡检稽核项类别表
 */
@DbMetaData
public class QcOlChkTypeTable extends Table {

    public QcOlChkTypeTable() {
        super("qc_ol_chk_type", "巡检稽核项类别表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ol_chk_type_code", QcColumnDescDef.OL_CHK_TYPE_CODE, false));
        this.addColumn(new Column("ol_chk_type_name", QcColumnDescDef.OL_CHK_TYPE_NAME, false));
        // is_valid defaults to "y". remark, below, is the only column built with the two-argument
        // constructor.
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
        this.addIndex(new Index("pk_qc_ol_chk_type", IndexType.PRIMARY_KEY,
                new String[]{"ol_chk_type_code", "org_code"}));
        // Index column arrays name columns by string, so they must match the names used in the
        // addColumn calls above.
        this.addIndex(new Index("ix_qc_ol_chk_type_1", IndexType.NON_UNIQUE,
                new String[]{"ol_chk_type_code"}));

    }
}
