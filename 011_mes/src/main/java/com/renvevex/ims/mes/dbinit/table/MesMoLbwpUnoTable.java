/*
 * Declares the partitioned table mes_mo_lbwp_uno, in which every column except remark carries the
 * false flag. Each row stores lbwp_id, the key column name of mes_mo_lbwp, next to its own key
 * lbwp_uno_id. Partitioning matches mes_mo_lbwp and mes_mo_lbwp_tflb.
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
public class MesMoLbwpUnoTable extends Table {
    public MesMoLbwpUnoTable() {
        super("mes_mo_lbwp_uno","工单无顺序工序标签流转记录表");
        this.setSystemCode("mes");
        this.addColumn(new Column("lbwp_uno_id",MesColumnDescDef.LBWP_UNO_ID,false));
        this.addColumn(new Column("org_code",MesColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("mo_code",MesColumnDescDef.MO_CODE,false));
        this.addColumn(new Column("lb_code",MesColumnDescDef.LB_CODE,false));
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE,false));
        this.addColumn(new Column("mo_tpwp_id",MesColumnDescDef.MO_TPWP_ID,false));
        // par_wp_grp appears only in this table of the four.
        this.addColumn(new Column("par_wp_grp",MesColumnDescDef.PAR_WP_GRP,false));
        this.addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS,false)).setDefValue(99);
        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID,false));
        this.addColumn(new Column("remark",MesColumnDescDef.REMARK));
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);
        // The primary key is lbwp_uno_id. Unlike mes_mo_lbwp_sub, this table gives lbwp_id no
        // index; only mo_code and lb_code get non-unique indexes.
        this.addIndex(new Index("pk_mes_mo_lbwp_uno",IndexType.PRIMARY_KEY,new String[]{"lbwp_uno_id"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_uno_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_uno_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
    }
}
