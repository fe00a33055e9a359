/*
 * Defines the qc_ol_chk_lv table through the Table base class. The constructor registers the name
 * and description, sets system code "qc", adds the columns and then adds two indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcOlChkLvTable.java
 * @功能: 巡检稽核项星级表
 */
@DbMetaData
public class QcOlChkLvTable extends Table {

    public QcOlChkLvTable() {
        super("qc_ol_chk_lv", "巡检稽核项星级表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ol_chk_lv_code", QcColumnDescDef.OL_CHK_LV_CODE, false));
        // ol_chk_lv_key and ol_chk_lv_opt pass false as the third argument, like the key columns,
        // but they belong to no index.
        this.addColumn(new Column("ol_chk_lv_key", QcColumnDescDef.OL_CHK_LV_KEY, false));
        this.addColumn(new Column("ol_chk_lv_opt", QcColumnDescDef.OL_CHK_LV_OPT, false));
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
        // The key is ol_chk_lv_code plus org_code. The non-unique index below repeats the leading
        // column alone, as the material tables do.
        this.addIndex(new Index("pk_qc_ol_chk_lv", IndexType.PRIMARY_KEY,
                new String[]{"ol_chk_lv_code", "org_code"}));
        this.addIndex(new Index("ix_qc_ol_chk_lv_1", IndexType.NON_UNIQUE,
                new String[]{"ol_chk_lv_code"}));
    }
}
