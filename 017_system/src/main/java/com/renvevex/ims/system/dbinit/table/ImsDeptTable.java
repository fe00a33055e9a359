/*
 * Describes the department table ims_dept under system code "system", with seven columns and a
 * primary key over dept_code and org_code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsDeptTable extends Table {

    public ImsDeptTable() {
        super("ims_dept", "部门表");
        setSystemCode("system");

        addColumn(new Column("org_code", CoreColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dept_code", CoreColumnDescDef.DEPT_CODE, false));
        addColumn(new Column("dept_name", CoreColumnDescDef.DEPT_NAME, false));
        addColumn(new Column("parent_dept_code", CoreColumnDescDef.PARENT_DEPT_CODE));
        // parent_dept_name is the only column in this table given setStore(false);
        // parent_dept_code next to it has no such flag.
        addColumn(new Column("parent_dept_name", CoreColumnDescDef.PARENT_DEPT_NAME)).setStore(false);
        // The default 'y' is attached to is_valid through the Column that addColumn returns.
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");

        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // The key lists dept_code before org_code, so a dept_code may repeat across org_code
        // values but only once for each org_code.
        addIndex(new Index("pk_bs_dept", IndexType.PRIMARY_KEY, new String[] {
            "dept_code","org_code"
        }));
    }
}
