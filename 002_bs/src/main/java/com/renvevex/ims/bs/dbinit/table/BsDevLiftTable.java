/*
 * Declares the bs_dev_lift table for system code bs inside its constructor. It adds four columns
 * and sets a zero default on max_task through the value returned by addColumn. It then sets a
 * composite primary key, registering everything through the inherited addColumn and addIndex
 * calls.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsDevLiftTable extends Table {

    public BsDevLiftTable() {
        super("bs_dev_lift", "设备提升机属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("max_task", BsColumnDescDef.MAX_TASK, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key order is dev_code then org_code, so a device code such as D1 may appear once for
        // org A and once for org B, but a second D1/A row breaks the key.
        addIndex(new Index("pk_bs_dev_lift", IndexType.PRIMARY_KEY, new String[]{"dev_code", "org_code"}));
    }
}
