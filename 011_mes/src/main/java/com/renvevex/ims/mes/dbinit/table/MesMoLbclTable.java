/*
 * Declares mes_mo_lbcl, the header of a recall. It records which label of which order is recalled,
 * its type and quantity, the step it leaves (clb_mo_tpwp_id) and the step it returns to
 * (cle_mo_tpwp_id), how and why, plus the posting and audit fields. A new row defaults to manual
 * recall (2) and status 3, waiting for upload, according to the column comments. Its lbcl_id is
 * the value that mes_mo_lbcl_dt repeats for the step detail.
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
 * 撤回记录主表
 *
 */
@DbMetaData
public class MesMoLbclTable extends Table {

    /**
     * Builds the full definition at construction; column order follows the addColumn calls.
     */
    public MesMoLbclTable() {
        // The table name doubles as the stem of the pk_ and ix_ index names below.
        super("mes_mo_lbcl", "撤回记录主表");

        // Shares the mes system code with its detail table mes_mo_lbcl_dt.
        setSystemCode("mes");

        //撤回ID
        addColumn(new Column("lbcl_id", MesColumnDescDef.LBCL_ID,false));
        //组织编码
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        //生产计划单号
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        //标签号
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        //标签类型
        addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE,false));
        //标签数量
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false));
        //撤回自即时投产工艺ID
        addColumn(new Column("clb_mo_tpwp_id", MesColumnDescDef.CLB_MO_TPWP_ID,false));
        //撤回至即时投产工艺ID
        addColumn(new Column("cle_mo_tpwp_id", MesColumnDescDef.CLE_MO_TPWP_ID,false));
        //撤回方式(1:AGV,2:人工)
        addColumn(new Column("cl_lau_type", MesColumnDescDef.CL_LAU_TYPE,false)).setDefValue(2);
        //撤回原因
        addColumn(new Column("cl_cause", MesColumnDescDef.CL_CAUSE));
        //状态(0:待生效;1:已生效;2:生效中;3:待上传)
        addColumn(new Column("lbcel_stat", MesColumnDescDef.LBCEL_STAT,false)).setDefValue(3);
        //生效人
        addColumn(new Column("post_by", MesColumnDescDef.POST_BY));
        //生效时间
        addColumn(new Column("post_date", MesColumnDescDef.POST_DATE));
        //审核人
        addColumn(new Column("audit_by", MesColumnDescDef.AUDIT_BY));
        //审核时间
        addColumn(new Column("audit_date", MesColumnDescDef.AUDIT_DATE));
        //备注
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Partitions on created_date with a monthly cycle type and cycle value 6, matching
        // mes_mo_lbcl_dt rather than the value 3 used by the label tables.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);

        // The key is lbcl_id alone, so one label can be recalled several times, with each recall
        // getting its own header row.
        addIndex(new Index("pk_mes_mo_lbcl", IndexType.PRIMARY_KEY, new String[]{"lbcl_id"}));
        // The mo_code and lb_code indexes find all recalls for an order or for a label, since
        // neither column is in the key.
        addIndex(new Index("ix_mes_mo_lbcl_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_mes_mo_lbcl_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
    }
}
