/*
 * Defines the mes_mo_mtrlloc_adj_sub_mas table for the mes system. Each row holds four "y"/"n"
 * flags that give old and new values for auto_ld and auto_mp, plus a remark. Its primary key uses
 * the same three columns as mes_mo_mtrlloc_adj_sub, so a row here can be matched to a row there by
 * that key.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * @description: 排位表微调机加子表
 */
@DbMetaData
public class MesMoMtrllocAdjSubMasTable extends Table {

    public MesMoMtrllocAdjSubMasTable(){

        super("mes_mo_mtrlloc_adj_sub_mas","排位表微调机加子表");

        this.setSystemCode("mes");

        Column column;

        column = new Column("org_code", MesColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("adj_code", MesColumnDescDef.ADJ_CODE,false);
        addColumn(column);

        column = new Column("seq", MesColumnDescDef.SEQ,false);
        addColumn(column);

        column = new Column("auto_ld_old", MesColumnDescDef.AUTO_LD_OLD,false);
        // All four flags default to "n", so a row inserted with only its key records both the old
        // and the new values as "n".
        column.setDefValue("n");
        addColumn(column);

        column = new Column("auto_ld_new", MesColumnDescDef.AUTO_LD_NEW,false);
        column.setDefValue("n");
        addColumn(column);

        column = new Column("auto_mp_old", MesColumnDescDef.AUTO_MP_OLD,false);
        column.setDefValue("n");
        addColumn(column);

        column = new Column("auto_mp_new", MesColumnDescDef.AUTO_MP_NEW,false);
        column.setDefValue("n");
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);

        // The key order is adj_code, seq, org_code. For example, adj_code X with seq 1 and with
        // seq 2 under one org_code gives two distinct rows.
        Index index = new Index("pk_mes_mo_mtrlloc_adj_sub_mas", IndexType.PRIMARY_KEY,new String[]{"adj_code","seq","org_code"});
        addIndex(index);


    }

}
