/*
 * Declares mes_mo_lbcl_dt, the detail rows of a recall record. For one lbcl_id it lists, by
 * cl_tpwp_seq, each process step the label is taken back to, with device, work unit and label
 * process id. It pairs with mes_mo_lbcl, whose lbcl_id key it repeats. Partitioning is monthly on
 * created_date with cycle value 6, the same as the header table.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 撤回工序明细
 *
 */
@DbMetaData
public class MesMoLbclDtTable extends Table {

    /**
     * The definition is complete once this constructor returns.
     */
    public MesMoLbclDtTable() {
        // The table name is also the stem of the index names below.
        super("mes_mo_lbcl_dt", "撤回工序明细");

        setSystemCode("mes");

        //撤回ID
        addColumn(new Column("lbcl_id", MesColumnDescDef.LBCL_ID,false));
        //标签号
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        //顺序
        addColumn(new Column("cl_tpwp_seq", MesColumnDescDef.CL_TPWP_SEQ,false));
        //撤回至即时投产工艺ID
        addColumn(new Column("cl_mo_tpwp_id", MesColumnDescDef.CL_MO_TPWP_ID,false));
        //设备编码
        addColumn(new Column("cl_dev_code", MesColumnDescDef.CL_DEV_CODE));
        //工序编号
        addColumn(new Column("cl_wu_code", MesColumnDescDef.CL_WU_CODE));
        //撤回至ID
        addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID));
        //备注
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Same partition settings as mes_mo_lbcl, so header and detail rows use the same
        // created_date monthly scheme with cycle value 6.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);

        // The composite key lbcl_id plus cl_tpwp_seq allows many steps per recall but only one row
        // per sequence number. For example, recall R with steps 1 and 2 gives two rows, and a
        // second row for R with seq 2 is rejected.
        addIndex(new Index("pk_mes_mo_lbcl_dt", IndexType.PRIMARY_KEY, new String[]{"lbcl_id", "cl_tpwp_seq"}));
        // The cl_mo_tpwp_id and lbwp_id indexes find the recall details that touch a given process
        // step or label process record.
        addIndex(new Index("ix_mes_mo_lbcl_dt_1", IndexType.NON_UNIQUE, new String[]{"cl_mo_tpwp_id"}));
        addIndex(new Index("ix_mes_mo_lbcl_dt_2", IndexType.NON_UNIQUE, new String[]{"lbwp_id"}));
    }
}
