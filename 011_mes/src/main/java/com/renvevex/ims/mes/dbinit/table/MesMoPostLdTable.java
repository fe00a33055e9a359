/*
 * Defines the mes_mo_post_ld table for the mes system. Each row is keyed by post_ld_id and ties a
 * user to a work order and a workstation, with a status, a date, operation counters, a transfer
 * code and a deal type. After the stored columns, the constructor registers ten columns marked as
 * not stored. It then sets monthly partitioning on created_date and adds the primary key and three
 * non-unique indexes, in that order.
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

/**
 * @description: 工单上岗表
 */
@DbMetaData
public class MesMoPostLdTable extends Table {

    public MesMoPostLdTable(){

        super("mes_mo_post_ld","工单上岗表");
        this.setSystemCode("mes");

        Column column;

        column = new Column("post_ld_id", MesColumnDescDef.POST_LD_ID,false);
        addColumn(column);

        // org_code takes its description from BsColumnDescDef, whereas the other tables shown here
        // take it from MesColumnDescDef.
        column = new Column("org_code", BsColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("mo_code", MesColumnDescDef.MO_CODE,false);
        addColumn(column);

        column = new Column("wp_code", MesColumnDescDef.WP_CODE,false);
        addColumn(column);

        // pl_code, dev_code and wu_code use the two-argument form but still default to "-". In
        // mes_mo_mtrl_ld the same columns also pass false.
        column = new Column("pl_code", MesColumnDescDef.PL_CODE);
        column.setDefValue("-");
        addColumn(column);

        column = new Column("dev_code", MesColumnDescDef.DEV_CODE);
        column.setDefValue("-");
        addColumn(column);

        column = new Column("wu_code", MesColumnDescDef.WU_CODE);
        column.setDefValue("-");
        addColumn(column);

        // pstld_stat defaults to 1. pstld_date, pstld_user and ps_code pass false and have no
        // default here, so their values come only from the insert.
        column = new Column("pstld_stat", MesColumnDescDef.PSTLD_STAT,false);
        column.setDefValue(1);
        addColumn(column);

        column = new Column("pstld_date", MesColumnDescDef.PSTLD_DATE,false);
        addColumn(column);

        column = new Column("pstld_user", MesColumnDescDef.PSTLD_USER,false);
        addColumn(column);

        column = new Column("ps_code", MesColumnDescDef.PS_CODE,false);
        addColumn(column);

        column = new Column("gop_code", MesColumnDescDef.GOP_CODE);
        addColumn(column);

        // The three operation-count columns start at 0 on a new row.
        column = new Column("this_op_times", MesColumnDescDef.THIS_OP_TIMES,false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("tot_op_times", MesColumnDescDef.TOT_OP_TIMES,false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("aup_op_times", MesColumnDescDef.AUP_OP_TIMES,false);
        column.setDefValue(0);
        addColumn(column);

        column = new Column("skd_pstld_user", MesColumnDescDef.SKD_PSTLD_USER);
        addColumn(column);

        column = new Column("ptud_date", MesColumnDescDef.PTUD_DATE);
        addColumn(column);

        column = new Column("tf_code", MesColumnDescDef.TF_CODE);
        addColumn(column);

        // post_deal_type is built with the two-argument form yet defaults to 1.
        column = new Column("post_deal_type", MesColumnDescDef.POST_DEAL_TYPE);
        column.setDefValue(1);
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);

        // 非存储字段

        column = new Column("ld_pnum", MesColumnDescDef.LD_PNUM);
        // Each of these ten columns is added to the same column list as the stored ones, with
        // setStore(false) called before addColumn. None of them has a default value.
        column.setStore(false);
        addColumn(column);

        column = new Column("not_ld_pnum", MesColumnDescDef.NOT_LD_PNUM);
        column.setStore(false);
        addColumn(column);

        column = new Column("remain_qtys", MesColumnDescDef.REMAIN_QTYS);
        column.setStore(false);
        addColumn(column);

        column = new Column("remain_can_pqty", MesColumnDescDef.REMAIN_CAN_PQTY);
        column.setStore(false);
        addColumn(column);

        column = new Column("total_remain_can_pqty", MesColumnDescDef.TOTAL_REMAIN_CAN_PQTY);
        column.setStore(false);
        addColumn(column);

        column = new Column("remain_time_min", MesColumnDescDef.REMAIN_TIME_MIN);
        column.setStore(false);
        addColumn(column);

        column = new Column("total_remain_time_min", MesColumnDescDef.TOTAL_REMAIN_TIME_MIN);
        column.setStore(false);
        addColumn(column);

        column = new Column("ld_mtrl_qty", MesColumnDescDef.LD_MTRL_QTY);
        column.setStore(false);
        addColumn(column);

        column = new Column("not_ld_mtrl_qty", MesColumnDescDef.NOT_LD_MTRL_QTY);
        column.setStore(false);
        addColumn(column);

        column = new Column("post_down_range", MesColumnDescDef.POST_DOWN_RANGE);
        column.setStore(false);
        addColumn(column);

        // 分区
        setPartitionColumnCode("created_date");
        // The partitioning matches mes_mo_mtrl_ld: keyed on created_date, with the MONTH cycle
        // type and a cycle value of 6.
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);

        //索引

        Index index = new Index("pk_mes_mo_post_ld", IndexType.PRIMARY_KEY,new String[]{"post_ld_id"});
        // post_ld_id alone is the primary key. The indexes on mo_code, wp_code and pstld_user are
        // non-unique, so many records may share one work order, workstation or user.
        addIndex(index);

        index = new Index("ix_mes_mo_post_ld_1", IndexType.NON_UNIQUE,new String[]{"mo_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_post_ld_2", IndexType.NON_UNIQUE,new String[]{"wp_code"});
        addIndex(index);

        index = new Index("ix_mes_mo_post_ld_3", IndexType.NON_UNIQUE,new String[]{"pstld_user"});
        addIndex(index);

    }

}
