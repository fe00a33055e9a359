/*
 * Describes the mes_sample table with system code mes. It declares ten columns per sample and
 * organization: description, type, three use counters, use status, validity and remark, keyed on
 * sample_code plus org_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 样件表Table对象

 */
@DbMetaData
public class MesSampleTable extends Table {
    public MesSampleTable() {
        super("mes_sample", "样件表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("sample_code", MesColumnDescDef.SAMPLE_CODE, false));
        addColumn(new Column("sample_desc", MesColumnDescDef.SAMPLE_DESC));
        // sample_type and used_stat both default to the integer 1, and is_valid defaults to the
        // string "y".
        addColumn(new Column("sample_type", MesColumnDescDef.SAMPLE_TYPE, false)).setDefValue(1);
        // max_use_times, used_times and ng_times are built with the same false argument as the
        // flag columns, but, unlike them, get no setDefValue call.
        addColumn(new Column("max_use_times", MesColumnDescDef.MAX_USE_TIMES, false));
        addColumn(new Column("used_times", MesColumnDescDef.USED_TIMES, false));
        addColumn(new Column("ng_times", MesColumnDescDef.NG_TIMES, false));
        addColumn(new Column("used_stat", MesColumnDescDef.USED_STAT, false)).setDefValue(1);
        addColumn(new Column("is_valid", MesColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        addIndex(new Index("pk_mes_sample", IndexType.PRIMARY_KEY, new String[]{"sample_code", "org_code"}));
    }
}
