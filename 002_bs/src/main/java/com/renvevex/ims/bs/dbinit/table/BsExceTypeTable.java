/*
 * Declares the bs_exce_type table for system code "bs", keyed by exce_type_code with org_code.
 * Three numeric columns default to 1 and two flag columns default to "n" and "y".
 * parent_exce_type_id is declared as a plain column with no index on it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsExceTypeTable extends Table {

    public BsExceTypeTable() {

        super("bs_exce_type", "异常类型表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("exce_type_code", BsColumnDescDef.EXCE_TYPE_CODE, false));
        addColumn(new Column("exce_type_name", BsColumnDescDef.EXCE_TYPE_NAME, false));
        // parent_exce_type_id uses the two-argument form and has no default.
        addColumn(new Column("parent_exce_type_id", BsColumnDescDef.PARENT_EXCE_TYPE_ID));
        // exce_class, qd_type and exce_mtype each pass false and default to the number 1.
        addColumn(new Column("exce_class", BsColumnDescDef.EXCE_CLASS, false)).setDefValue(1);
        addColumn(new Column("qd_type", BsColumnDescDef.QD_TYPE, false)).setDefValue(1);
        addColumn(new Column("exce_mtype", BsColumnDescDef.EXCE_MTYPE, false)).setDefValue(1);
        addColumn(new Column("exce_stats", BsColumnDescDef.EXCE_STATS));
        // is_dev_rp uses the two-argument form but still defaults to "n", whereas is_valid below
        // passes false and defaults to "y".
        addColumn(new Column("is_dev_rp", BsColumnDescDef.IS_DEV_RP)).setDefValue("n");
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


        // Each exce_type_code is unique within one org_code.
        addIndex(new Index("pk_bs_exce_type", IndexType.PRIMARY_KEY, new String[]{"exce_type_code", "org_code"}));
    }

}
