/*
 * Declares mes_mo_rpho, described as a repair hand-over table, through one constructor that
 * registers eighteen columns, partitions on created_date by month with cycle value 3, and adds
 * four indexes. The columns form a gv_ group and a bk_/rpbk_ group, each with ids, users and
 * dates. Rows are keyed by the surrogate rpho_id, and a five-column unique index constrains the
 * natural key.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoRphoTable extends Table {

    public MesMoRphoTable() {
        super("mes_mo_rpho", "送修交接表");
        setSystemCode("mes");

        addColumn(new Column("rpho_id", MesColumnDescDef.RPHO_ID,false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        addColumn(new Column("gv_mo_tpwp_id", MesColumnDescDef.GV_MO_TPWP_ID,false));
        addColumn(new Column("gv_lbwp_id", MesColumnDescDef.GV_LBWP_ID,false));
        addColumn(new Column("gv_user", MesColumnDescDef.GV_USER));
        addColumn(new Column("gv_date", MesColumnDescDef.GV_DATE,false));
        addColumn(new Column("gv_cf_user", MesColumnDescDef.GV_CF_USER));
        addColumn(new Column("gv_cf_date", MesColumnDescDef.GV_CF_DATE));
        // None of the bk_ and rpbk_ columns passes false, unlike gv_mo_tpwp_id, gv_lbwp_id and
        // gv_date above.
        addColumn(new Column("bk_mo_tpwp_id", MesColumnDescDef.BK_MO_TPWP_ID));
        addColumn(new Column("rpbk_user", MesColumnDescDef.RPBK_USER));
        addColumn(new Column("rpbk_date", MesColumnDescDef.RPBK_DATE));
        addColumn(new Column("rpbk_cf_user", MesColumnDescDef.RPBK_CF_USER));
        addColumn(new Column("rpbk_cf_date", MesColumnDescDef.RPBK_CF_DATE));
        addColumn(new Column("bk_lbwp_id", MesColumnDescDef.BK_LBWP_ID));
        // rpho_stat defaults to the integer 1, not to a string like the "n" flags in mes_mo_rndlb.
        addColumn(new Column("rpho_stat", MesColumnDescDef.RPHO_STAT,false)).setDefValue(1);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        addIndex(new Index("pk_mes_mo_rpho", IndexType.PRIMARY_KEY,
                new String[]{"rpho_id"}));
        // Besides the rpho_id primary key, this index rejects two rows that share all five values.
        // For example, a second row with the same mo_code, lb_code, gv_mo_tpwp_id and gv_lbwp_id
        // is accepted only if its org_code, or any other of the five values, differs.
        addIndex(new Index("ix_mes_mo_rpho_pk", IndexType.UNIQUE,
                new String[]{"mo_code", "lb_code", "gv_mo_tpwp_id", "gv_lbwp_id", "org_code"}));
        addIndex(new Index("ix_mes_mo_rpho_1",IndexType.NON_UNIQUE,
                new String[]{"mo_code"}));
        addIndex(new Index("ix_mes_mo_rpho_2",IndexType.NON_UNIQUE,
                new String[]{"lb_code"}));
    }

}
