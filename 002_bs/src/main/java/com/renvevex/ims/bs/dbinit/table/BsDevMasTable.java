/*
 * Declares bs_dev_mas for system bs. For each device and organisation it holds a pic_emp_code, a
 * pic_emp_name and a wc_code, under a composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMasTable extends Table {

    public BsDevMasTable() {
        super("bs_dev_mas", "设备机加属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("pic_emp_code", BsColumnDescDef.PIC_EMP_CODE));
        // pic_emp_name gets setStore(false), while pic_emp_code next to it does not.
        addColumn(new Column("pic_emp_name", BsColumnDescDef.PIC_EMP_NAME))
                .setStore(false);
        addColumn(new Column("wc_code", BsColumnDescDef.WC_CODE));

        addIndex(new Index("pk_bs_dev_mas", IndexType.PRIMARY_KEY, new String[]{"dev_code", "org_code"}));
        // These two non-unique indexes let rows be found by wc_code or by pic_emp_code. Neither
        // column is in the primary key, and both indexes allow duplicates.
        addIndex(new Index("ix_bs_dev_mas_1", IndexType.NON_UNIQUE, new String[]{"wc_code"}));
        addIndex(new Index("ix_bs_dev_mas_2", IndexType.NON_UNIQUE, new String[]{"pic_emp_code"}));
    }
}
