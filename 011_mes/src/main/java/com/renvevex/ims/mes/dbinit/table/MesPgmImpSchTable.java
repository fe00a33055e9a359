/*
 * Describes the mes_pgm_imp_sch table with system code smt. It declares seven columns for a named
 * import scheme per organization, holding its value and a default flag, and a primary key on
 * imp_sch_code plus org_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 基础排位表导入方案表Table对象

 */
@DbMetaData
public class MesPgmImpSchTable extends Table {
    public MesPgmImpSchTable() {
        super("mes_pgm_imp_sch", "基础排位表导入方案表");
        setSystemCode("smt");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("imp_sch_code", MesColumnDescDef.IMP_SCH_CODE, false));
        addColumn(new Column("imp_sch_name", MesColumnDescDef.IMP_SCH_NAME, false));
        addColumn(new Column("imp_value", MesColumnDescDef.IMP_VALUE, false));
        // imp_default starts as the string "n", matching the y/n string defaults used by flag
        // columns in the other table classes.
        addColumn(new Column("imp_default", MesColumnDescDef.IMP_DEFAULT, false)).setDefValue("n");
        // bof_row is passed to setStore(false), the same marking that msg_level gets in
        // mes_pgm_hd.
        addColumn(new Column("bof_row", MesColumnDescDef.BOF_ROW)).setStore(false);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        addIndex(new Index("pk_mes_pgm_imp", IndexType.PRIMARY_KEY, new String[]{"imp_sch_code", "org_code"}));
    }
}
