/*
 * Declares mes_mo_sample_qc, described as a work-order sample verification table, with twelve
 * columns keyed by mo_sample_id and three lookup indexes. Unlike the partitioned tables alongside
 * it, it sets no partition column or cycle.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoSampleQcTable extends Table {

    public MesMoSampleQcTable() {
        super("mes_mo_sample_qc", "工单样件验证表");

        setSystemCode("mes");

        addColumn(new Column("mo_sample_id",MesColumnDescDef.MO_SAMPLE_ID,false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        addColumn(new Column("sample_code",MesColumnDescDef.SAMPLE_CODE,false));
        // sample_type uses the two-argument constructor yet still gets a default of 1, so setting
        // a default does not depend on passing false.
        addColumn(new Column("sample_type",MesColumnDescDef.SAMPLE_TYPE)).setDefValue(1);
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE,false));
        addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE));
        addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));
        // test_rs and check_rs both default to 0, while is_valid below is passed false with no
        // default.
        addColumn(new Column("test_rs", MesColumnDescDef.TEST_RS,false)).setDefValue(0);
        addColumn(new Column("check_rs", MesColumnDescDef.CHECK_RS,false)).setDefValue(0);
        addColumn(new Column("is_valid", MesColumnDescDef.IS_VALID,false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        addIndex(new Index("pk_mes_mo_sample_qc",IndexType.PRIMARY_KEY,new String[]{"mo_sample_id"}));
        // This index leads with mo_code and then adds org_code, so a lookup by mo_code alone can
        // use its leading column.
        addIndex(new Index("ix_mes_mo_sample_qc_1",IndexType.NON_UNIQUE,new String[]{"mo_code","org_code"}));
        addIndex(new Index("ix_mes_mo_sample_qc_2",IndexType.NON_UNIQUE,new String[]{"sample_code"}));
        addIndex(new Index("ix_mes_mo_sample_qc_3",IndexType.NON_UNIQUE,new String[]{"wp_code"}));
    }

}
