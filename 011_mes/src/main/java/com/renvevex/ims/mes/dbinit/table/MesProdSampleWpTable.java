/*
 * Describes the mes_prod_sample_wp table with system code mes, listing wp_code values per
 * prod_code and org_code, each with a check_type and a remark.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 产品样件工序表Table对象

 */
@DbMetaData
public class MesProdSampleWpTable extends Table {
    public MesProdSampleWpTable() {
        super("mes_prod_sample_wp", "产品样件工序表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        // check_type defaults to the integer 1, not a string.
        addColumn(new Column("check_type", MesColumnDescDef.CHECK_TYPE, false)).setDefValue(1);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Keyed on prod_code, wp_code and org_code, so a product may have many wp_code rows, but
        // each wp_code only once per organization.
        addIndex(new Index("pk_mes_prod_sample_wp", IndexType.PRIMARY_KEY, new String[]{"prod_code", "wp_code", "org_code"}));
    }
}
