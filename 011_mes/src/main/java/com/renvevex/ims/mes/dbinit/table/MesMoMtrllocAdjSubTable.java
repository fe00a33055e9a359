/*
 * Defines the mes_mo_mtrlloc_adj_sub table for the mes system. Each row is keyed by adj_code, seq
 * and org_code and records a material and its workstation, device, sub and position codes, a
 * dosage, old and new loc and nctl_ld values, a cause and an mo_code. Because mes_mo_mtrlloc_adj
 * is keyed by adj_code and org_code without seq, one adjustment there can own many seq rows here.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * @description: 排位表微调子表
 */
@DbMetaData
public class MesMoMtrllocAdjSubTable extends Table {

    public MesMoMtrllocAdjSubTable(){

        super("mes_mo_mtrlloc_adj_sub","排位表微调子表");

        this.setSystemCode("mes");

        Column column;
        // Only org_code, adj_code and seq are built with false. Every later column uses the
        // two-argument form.
        column = new Column("org_code", MesColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("adj_code", MesColumnDescDef.ADJ_CODE,false);
        addColumn(column);

        column = new Column("seq", MesColumnDescDef.SEQ,false);
        addColumn(column);

        column = new Column("mtrl_code", MesColumnDescDef.MTRL_CODE);
        addColumn(column);

        column = new Column("wp_code", MesColumnDescDef.WP_CODE);
        addColumn(column);

        column = new Column("dev_code", MesColumnDescDef.DEV_CODE);
        addColumn(column);

        column = new Column("sub_code", MesColumnDescDef.SUB_CODE);
        addColumn(column);

        column = new Column("pos_code", MesColumnDescDef.POS_CODE);
        addColumn(column);

        column = new Column("dosage", MesColumnDescDef.DOSAGE);
        // dosage is the only column here with a default, BigDecimal.ZERO. adj_user_qty and the
        // old/new pairs stay unset unless the insert gives them.
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);


        column = new Column("adj_user_qty", MesColumnDescDef.ADJ_USER_QTY);
        addColumn(column);

        column = new Column("loc_old", MesColumnDescDef.LOC_OLD);
        addColumn(column);

        column = new Column("loc_new", MesColumnDescDef.LOC_NEW);
        addColumn(column);

        column = new Column("nctl_ld_old", MesColumnDescDef.NCTL_LD_OLD);
        addColumn(column);

        column = new Column("nctl_ld_new", MesColumnDescDef.NCTL_LD_NEW);
        addColumn(column);

        column = new Column("adj_cause", MesColumnDescDef.ADJ_CAUSE);
        addColumn(column);

        column = new Column("mo_code", MesColumnDescDef.MO_CODE);
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);



        Index index = new Index("pk_mes_mo_mtrlloc_adj_sub", IndexType.PRIMARY_KEY,new String[]{"adj_code","seq","org_code"});
        addIndex(index);

        // mtrl_code and dev_code each get a separate non-unique index, so many adjustment lines
        // may share one material or one device.
        index = new Index("ix_mes_mo_mtrlloc_adj_sub_1",IndexType.NON_UNIQUE,new String[]{"mtrl_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_mtrlloc_adj_sub_2",IndexType.NON_UNIQUE,new String[]{"dev_code"});
        addIndex(index);


    }

}
