/*
 * Declares bs_dev_manager, which links a device in an organisation to manager employee codes. It
 * has a three-part primary key and a separate lookup index by employee.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevManagerTable extends Table {

    public BsDevManagerTable() {
        super("bs_dev_manager", "设备管理人员表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("manager_emp_code", BsColumnDescDef.MANAGER_EMP_CODE, false));
        // The name column uses the two-argument Column form and is marked setStore(false), unlike
        // every other column in this table.
        addColumn(new Column("manager_emp_name", BsColumnDescDef.MANAGER_EMP_NAME))
                .setStore(false);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index(
                "pk_bs_dev_manager",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dev_code",
                        "manager_emp_code",
                        "org_code"
                }
        ));
        // The primary key leads with dev_code, so a lookup by employee alone needs this separate
        // non-unique index. One employee code may appear on many devices.
        addIndex(new Index("ix_bs_dev_manager_1", IndexType.NON_UNIQUE, new String[]{"manager_emp_code"}));
    }
}
