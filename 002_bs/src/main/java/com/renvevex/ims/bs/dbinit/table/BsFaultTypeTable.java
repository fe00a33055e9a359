/*
 * Declares the bs_fault_type table for system code "bs", keyed by fault_type_code with org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsFaultTypeTable extends Table {

    public BsFaultTypeTable() {

        super("bs_fault_type", "故障类型表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("fault_type_code", BsColumnDescDef.FAULT_TYPE_CODE, false));
        addColumn(new Column("fault_type_name", BsColumnDescDef.FAULT_TYPE_NAME, false));
        // fault_type_lv uses the two-argument form yet defaults to the number 3.
        addColumn(new Column("fault_type_lv", BsColumnDescDef.FAULT_TYPE_LV)).setDefValue(3);
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


        // A fault_type_code is unique only within one org_code.
        addIndex(new Index("pk_bs_fault_type", IndexType.PRIMARY_KEY, new String[]{"fault_type_code", "org_code"}));
    }

}
