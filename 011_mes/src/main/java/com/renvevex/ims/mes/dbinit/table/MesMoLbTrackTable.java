/*
 * Declares mes_mo_lb_track, a log of label station passes. Each row records one pass of a label
 * under an order: the quantity computed for that step, the fixture, the side, the pass number and
 * where the tracking came from. A row starts with is_post "n" and a post_msg slot for the result,
 * so a pass is written before it is marked effective. The table is partitioned monthly on
 * created_date and keyed by its own lbtrack_inc, with extra indexes on mo_code and lb_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 工单标签过站顺序表
 *
 */
@DbMetaData
public class MesMoLbTrackTable extends Table {

    public MesMoLbTrackTable() {
        // The table name is also the stem of the pk_ and ix_ index names declared at the end.
        super("mes_mo_lb_track", "工单标签过站顺序表");

        // Uses the same mes system code as the other tables here.
        setSystemCode("mes");

        //过站记录ID
        addColumn(new Column("lbtrack_inc", MesColumnDescDef.LBTRACK_INC,false));
        //组织编码
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        //生产计划单号
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        //标签号
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        //本工序 QTY:经过计算后的标签qty,需要计算的在工艺上设置
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY)).setDefValue(BigDecimal.ZERO);
        //夹具编号
        addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE));
        //即时投产工艺ID
        addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID));
        //面次(用于双面贴片)
        addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE,false)).setDefValue(0);
        //第几次过站
        addColumn(new Column("track_num", MesColumnDescDef.TRACK_NUM,false)).setDefValue(0);
        //是否已生效
        addColumn(new Column("is_post", MesColumnDescDef.IS_POST,false)).setDefValue("n");
        //生效反馈信息
        addColumn(new Column("post_msg", MesColumnDescDef.POST_MSG));
        //追踪信息来源(0:默认;1:调拨单总部地点)
        addColumn(new Column("lbsrc_type", MesColumnDescDef.LBSRC_TYPE,false)).setDefValue(0);
        //备注(调拨单总部地点的话存入调拨单号)
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Uses the same created_date monthly partitioning and cycle value 3 as mes_mo_lb.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // The key is lbtrack_inc alone, so several passes of the same label on the same order are
        // separate rows, told apart by track_num and et_side rather than by the key.
        addIndex(new Index("pk_mes_mo_lb_track", IndexType.PRIMARY_KEY, new String[]{"lbtrack_inc"}));
        // Supports listing the passes of one order or of one label without a scan, since neither
        // column is part of the primary key.
        addIndex(new Index("ix_mes_mo_lb_track_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_mes_mo_lb_track_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
    }
}
