/*
 * Describes the mes_sample_range table with system code mes. It ties a sample_code to the
 * prod_code and wp_code pairs it applies to within an org_code, each row carrying an is_valid flag
 * that defaults to "y".
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 样件使用范围表Table对象

 */
@DbMetaData
public class MesSampleRangeTable extends Table {
    public MesSampleRangeTable() {
        super("mes_sample_range", "样件使用范围表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("sample_code", MesColumnDescDef.SAMPLE_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        addColumn(new Column("is_valid", MesColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // All four code columns form the key, so sample S1 may cover product A with wp_code W1 and
        // with W2 as two rows, but any given set of four values only once.
        addIndex(new Index("pk_mes_sample_range", IndexType.PRIMARY_KEY, new String[]{"sample_code", "org_code", "prod_code", "wp_code"}));
    }
}
