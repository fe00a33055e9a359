/*
 * Declares mes_mo_lb_rp, described as a repair sub-process label table, for system mes, with the
 * same three-part key as mes_mo_lb_mas. The constructor adds its columns, several with defaults
 * chained on. It then sets monthly partitioning with a cycle value of 6 and adds the primary key
 * plus two single-column indexes. The BigDecimal import is used only for the five quantity
 * defaults.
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

@DbMetaData
public class MesMoLbRpTable extends Table {

    /**
     * wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty and wp_pt_qty default to BigDecimal.ZERO, while
     * counters in the other tables here default to the int 0. ng_judge_type starts at 0 and wp_rs
     * at 99. The flags is_wp_cmp and is_sdcl start at "n" and, like wp_rs and ng_judge_type, use
     * the trailing false argument. The sd_cl user and date columns have no default.
     */
    public MesMoLbRpTable() {
        super("mes_mo_lb_rp", "维修子工艺标签表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK ORG_CODE 生产货主编码
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        //PK MO_CODE 工单号
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        //PK LB_CODE 母板号
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        //LB_TPWP_ID 标签工艺工序ID
        this.addColumn(new Column("lb_tpwp_id", MesColumnDescDef.LB_TPWP_ID));

        //LB_QTY 标签数量
        this.addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY, false));

        //INIT_LB_QTY 初始标签数量
        this.addColumn(new Column("init_lb_qty", MesColumnDescDef.INIT_LB_QTY, false));

        //LBTYPE_CODE 标签类型
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE));

        //LB_GRP 标签组
        this.addColumn(new Column("lb_grp", MesColumnDescDef.LB_GRP));

        //TMP_LB_GRP 临时标签组
        this.addColumn(new Column("tmp_lb_grp", MesColumnDescDef.TMP_LB_GRP));

        //DEV_CODE 作业设备编码
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));

        //WU_CODE 作业单元编码
        this.addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE));

        //LBWP_PBDATE 生产开始时间
        this.addColumn(new Column("lbwp_pbdate", MesColumnDescDef.LBWP_PBDATE));

        //LBWP_PEDATE 生产结束时间
        this.addColumn(new Column("lbwp_pedate", MesColumnDescDef.LBWP_PEDATE));

        //WP_RS 加工结果
        this.addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS, false))
                .setDefValue(99);

        //NG_JUDGE_TYPE NG判定类型
        this.addColumn(new Column("ng_judge_type", MesColumnDescDef.NG_JUDGE_TYPE, false))
                .setDefValue(0);

        //NEXT_LB_TPWP_ID 下一个标签工艺工序ID
        this.addColumn(new Column("next_lb_tpwp_id", MesColumnDescDef.NEXT_LB_TPWP_ID));

        //WP_RP_QTY 维修数量
        this.addColumn(new Column("wp_rp_qty", MesColumnDescDef.WP_RP_QTY))
                .setDefValue(BigDecimal.ZERO);

        //WP_MJ_QTY 目检数量
        this.addColumn(new Column("wp_mj_qty", MesColumnDescDef.WP_MJ_QTY))
                .setDefValue(BigDecimal.ZERO);

        //WP_SP_QTY 抽检数量
        this.addColumn(new Column("wp_sp_qty", MesColumnDescDef.WP_SP_QTY))
                .setDefValue(BigDecimal.ZERO);

        //WP_RW_QTY 返工数量
        this.addColumn(new Column("wp_rw_qty", MesColumnDescDef.WP_RW_QTY))
                .setDefValue(BigDecimal.ZERO);

        //WP_PT_QTY 检测数量
        this.addColumn(new Column("wp_pt_qty", MesColumnDescDef.WP_PT_QTY))
                .setDefValue(BigDecimal.ZERO);

        //CUR_WVALUE 当前WIP量
        this.addColumn(new Column("cur_wvalue", MesColumnDescDef.CUR_WVALUE));

        //LBWP_ID 工序流转ID
        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID));

        //BAT_LBWP_ID 合批标签流转ID
        this.addColumn(new Column("bat_lbwp_id", MesColumnDescDef.BAT_LBWP_ID));

        //IS_WP_CMP 工序是否完成
        this.addColumn(new Column("is_wp_cmp", MesColumnDescDef.IS_WP_CMP, false))
                .setDefValue("n");

        //IS_SDCL 是否手动关闭
        this.addColumn(new Column("is_sdcl", MesColumnDescDef.IS_SDCL, false))
                .setDefValue("n");

        //SD_CL_USER 手动关闭用户
        this.addColumn(new Column("sd_cl_user", MesColumnDescDef.SD_CL_USER));

        //SD_CL_DATE 手动关闭日期
        this.addColumn(new Column("sd_cl_date", MesColumnDescDef.SD_CL_DATE));

        //REMARK 备注
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // Partitioning matches the queue and EAM tables: created_date, MONTH cycle type, cycle
        // value 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // Each label has at most one row here per work order and owner: the key is mo_code,
        // lb_code, org_code, so a second insert with the same triple is rejected.
        this.addIndex(new Index("pk_mes_mo_lb_rp", IndexType.PRIMARY_KEY, "mo_code", "lb_code", "org_code"));

        // Separate single-column indexes serve lookups by work order or by label code. lb_code
        // cannot drive the primary key index because it is not that index's leading column.
        this.addIndex(new Index("ix_mes_mo_lb_rp_1", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_mes_mo_lb_rp_2", IndexType.NON_UNIQUE, "lb_code"));
    }

}
