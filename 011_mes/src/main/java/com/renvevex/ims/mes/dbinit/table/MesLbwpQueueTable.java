/*
 * Declares the schema of the mes_lbwp_queue table, described as a label flow queue table, for
 * system code mes. The no-argument constructor first passes the table name and description to
 * Table. It then adds fifteen columns, the monthly partitioning settings and six indexes, in that
 * order. Everything is fixed at construction: the class has no fields or other methods, so every
 * instance describes the same table.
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
public class MesLbwpQueueTable extends Table {

    public MesLbwpQueueTable() {
        super("mes_lbwp_queue", "标签流转队列表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK 设置主键
        this.addColumn(new Column("lbwp_queue_id", MesColumnDescDef.LBWP_QUEUE_ID, false));

        //ORG_CODE 生产货主编码
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        //MO_CODE 工单号
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE));

        //LB_CODE 标签号
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        //WP_CODE 工序编码
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));

        //WU_CODE 作业单元编码
        this.addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE));

        //DEV_CODE 设备编码
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));

        //WP_RS 流转结果
        this.addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS, false));

        //ET_SIDE 流转交易类型
        this.addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE, false));

        //TRACK_NUM 轨道号
        this.addColumn(new Column("track_num", MesColumnDescDef.TRACK_NUM, false));

        //DATA_TRANS_TYPE 数据传输类型
        this.addColumn(new Column("data_trans_type", MesColumnDescDef.DATA_TRANS_TYPE, false));

        //REF_QUEUE_ID 引用队列ID
        this.addColumn(new Column("ref_queue_id", MesColumnDescDef.REF_QUEUE_ID));

        //LBWP_QUEUE_STAT 队列状态
        this.addColumn(new Column("lbwp_queue_stat", MesColumnDescDef.LBWP_QUEUE_STAT, false));

        //LBWP_QUEUE_MSG 排队结果信息
        this.addColumn(new Column("lbwp_queue_msg", MesColumnDescDef.LBWP_QUEUE_MSG));

        //REMARK 备注
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Partitioning is keyed on created_date, which none of the addColumn calls above declares.
        // The three settings belong together: a MONTH cycle type with a cycle value of 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // The primary key is the single column lbwp_queue_id, so a queue row is identified by that
        // id alone and not by org_code plus label.
        this.addIndex(new Index("pk_mes_lbwp_queue", IndexType.PRIMARY_KEY, "lbwp_queue_id"));

        // Every secondary index here is a NON_UNIQUE single-column index, so many queue rows may
        // share a work order, label, process or unit. dev_code, org_code and the status and result
        // columns get no index.
        this.addIndex(new Index("ix_mes_lbwp_queue_1", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_mes_lbwp_queue_2", IndexType.NON_UNIQUE, "lb_code"));
        this.addIndex(new Index("ix_mes_lbwp_queue_3", IndexType.NON_UNIQUE, "wp_code"));
        this.addIndex(new Index("ix_mes_lbwp_queue_4", IndexType.NON_UNIQUE, "wu_code"));
        // ref_queue_id is indexed, so the rows that point to a given queue entry through this
        // column can be found from that entry's id.
        this.addIndex(new Index("ix_mes_lbwp_queue_5", IndexType.NON_UNIQUE, "ref_queue_id"));
    }

}
