/*
 * Defines the schema of the mes_mo_lpn_mix table for the mes system. The constructor passes the
 * table name and its description to Table, sets the system code, and then registers columns and
 * indexes in order through addColumn and addIndex. Each row has its own lpnmix_id key and links an
 * mn_inc and sub_mn_inc pair to an org, a work order, a mix sequence, a sub LPN id and four
 * quantity columns.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * @description: 在线LPN混合表
 */
@DbMetaData
public class MesMoLpnMixTable extends Table {

    public MesMoLpnMixTable(){

        super("mes_mo_lpn_mix","在线LPN混合表");

        this.setSystemCode("mes");


        Column column;

        // Every column before remark is built with false as the third constructor argument, while
        // remark alone uses the two-argument form.
        column = new Column("lpnmix_id", MesColumnDescDef.LPNMIX_ID,false);
        addColumn(column);

        column = new Column("org_code", MesColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("mo_code", MesColumnDescDef.MO_CODE,false);
        addColumn(column);

        column = new Column("mn_inc", MesColumnDescDef.MN_INC,false);
        addColumn(column);

        column = new Column("mix_seq", MesColumnDescDef.MIX_SEQ,false);
        addColumn(column);

        column = new Column("sub_mn_inc", MesColumnDescDef.SUB_MN_INC,false);
        addColumn(column);

        column = new Column("sub_lpn_id", MesColumnDescDef.SUB_LPN_ID,false);
        addColumn(column);

        column = new Column("mix_qty", MesColumnDescDef.MIX_QTY,false);
        // The mix, used, loss and remaining quantities all default to BigDecimal.ZERO, so a row
        // inserted with only its identifying columns reads 0 for each of them.
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("used_qty", BsColumnDescDef.USED_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("loss_qty", MesColumnDescDef.LOSS_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("remain_qty", MesColumnDescDef.REMAIN_QTY,false);
        column.setDefValue(BigDecimal.ZERO);
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);

        Index index = new Index("pk_mes_mo_lpn_mix", IndexType.PRIMARY_KEY,new String[]{"lpnmix_id"});
        addIndex(index);

        // Despite the _pk suffix, this is a UNIQUE index and not the primary key: a second row
        // with mn_inc 10 and sub_mn_inc 20 is refused, but mn_inc 10 with sub_mn_inc 21 is
        // allowed.
        index = new Index("ix_mes_mo_lpn_mix_pk",IndexType.UNIQUE,new String[]{"mn_inc","sub_mn_inc"});
        addIndex(index);

        // The index is non-unique, so one mo_code within an org_code can have many mix rows.
        index = new Index("ix_mes_mo_lpn_mix_1",IndexType.NON_UNIQUE,new String[]{"mo_code","org_code"});
        addIndex(index);

    }

}
