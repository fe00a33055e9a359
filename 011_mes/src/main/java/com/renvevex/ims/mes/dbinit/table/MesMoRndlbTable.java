/*
 * Declares the schema of mes_mo_rndlb, described as a label sampling test record table, for the
 * mes system. The constructor does all the work: it names the table, registers eleven columns in
 * order, sets partitioning on created_date by month with cycle value 3, and adds a primary key on
 * rndlb_id plus lookups by mo_code and by lb_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoRndlbTable extends Table {

    public MesMoRndlbTable() {
        super("mes_mo_rndlb", "标签抽测记录表");

        setSystemCode("mes");

        addColumn(new Column("rndlb_id",MesColumnDescDef.RNDLB_ID,false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("mo_code",MesColumnDescDef.MO_CODE,false));
        addColumn(new Column("lb_code",MesColumnDescDef.LB_CODE,false));
        addColumn(new Column("lb_qty",MesColumnDescDef.LB_QTY,false));
        addColumn(new Column("mo_tpwp_id",MesColumnDescDef.MO_TPWP_ID,false));
        // is_rnd_cmp and is_skip_rnd default to the string "n", while is_rndgrp_cmp below is also
        // passed false but sets no default.
        addColumn(new Column("is_rnd_cmp",MesColumnDescDef.IS_RND_CMP,false)).setDefValue("n");
        addColumn(new Column("rnd_grp",MesColumnDescDef.RND_GRP,false));
        addColumn(new Column("is_skip_rnd",MesColumnDescDef.IS_SKIP_RND,false)).setDefValue("n");
        addColumn(new Column("is_rndgrp_cmp",MesColumnDescDef.IS_RNDGRP_CMP,false));
        // remark is the only column here built with the two-argument constructor instead of
        // passing false.
        addColumn(new Column("remark",MesColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        addIndex(new Index("pk_mes_mo_rndlb",IndexType.PRIMARY_KEY,new String[] {"rndlb_id"}));
        addIndex(new Index("ix_mes_mo_rndlb_1",IndexType.NON_UNIQUE,new String[] {"mo_code"}));
        addIndex(new Index("ix_mes_mo_rndlb_2",IndexType.NON_UNIQUE,new String[] {"lb_code"}));
    }

}
