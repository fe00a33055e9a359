/*
 * Describes the mes_pgm_grp_hd table with system code mes: five columns that name a program group
 * per organization and record its pl_code, plus two indexes.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 程序组合验证主Table对象

 */
@DbMetaData
public class MesPgmGrpHdTable extends Table {
    public MesPgmGrpHdTable() {
        super("mes_pgm_grp_hd", "程序组合验证主表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("pgm_grp_code", MesColumnDescDef.PGM_GRP_CODE, false));
        addColumn(new Column("pgm_grp_name", MesColumnDescDef.PGM_GRP_NAME, false));
        addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE, false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // The key pairs pgm_grp_code with org_code, so group G1 may exist in two organizations but
        // only once in each; pl_code gets a separate non-unique index.
        addIndex(new Index("pk_mes_pgm_grp_hd", IndexType.PRIMARY_KEY, new String[]{"pgm_grp_code", "org_code"}));
        addIndex(new Index("ix_mes_pgm_grp_hd_1", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
    }
}
