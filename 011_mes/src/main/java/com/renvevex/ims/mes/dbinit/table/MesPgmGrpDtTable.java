/*
 * Describes the mes_pgm_grp_dt table with system code mes, linking a pgm_grp_code to pgm_id values
 * within an org_code, using four columns and one primary key.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 程序组合验证程序Table对象

 */
@DbMetaData
public class MesPgmGrpDtTable extends Table {
    public MesPgmGrpDtTable() {
        super("mes_pgm_grp_dt", "程序组合验证程序表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("pgm_grp_code", MesColumnDescDef.PGM_GRP_CODE, false));
        addColumn(new Column("pgm_id", MesColumnDescDef.PGM_ID, false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Because the key spans pgm_grp_code, pgm_id and org_code, one group can list many
        // programs, but a given program only once per group and organization.
        addIndex(new Index("pk_mes_pgm_grp_dt", IndexType.PRIMARY_KEY, new String[]{"pgm_grp_code", "pgm_id", "org_code"}));
    }
}
