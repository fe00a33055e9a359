/*
 * Declares the mes_mo_eam table, described as a work order EAM table, for system mes. The
 * constructor adds columns in sequence, chaining setDefValue or setStore(false) onto whatever
 * addColumn returns. It then sets monthly partitioning on created_date and adds a single-column
 * primary key plus four non-unique indexes. The last ten columns, from mes_is_mtld to mtld_date,
 * are all marked setStore(false); none of them gets a default.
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
public class MesMoEamTable extends Table {

    /**
     * Defaults follow a pattern. The flags is_tail_cmp, is_rel_mo and is_set_zero start at "n",
     * while eam_is_main starts at "y". The five usage and panel counters and iot_flag_stat start
     * at the int 0, eam_src at 1, and wu_code at the string "-". Only is_tail_cmp and is_rel_mo
     * combine a default with the trailing false argument that the key columns use. The other
     * defaulted columns use the two-argument Column form.
     */
    public MesMoEamTable() {
        super("mes_mo_eam", "工单EAM表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK MO-EAM 工单EAM编码流水号
        this.addColumn(new Column("moeam_inc", MesColumnDescDef.MOEAM_INC, false));

        //ORG_CODE 生产货主编码
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        //MO_CODE 工单号
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        //PL_CODE 生产线编码
        this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE, false));

        //EAM_CODE EAM编码
        this.addColumn(new Column("eam_code", MesColumnDescDef.EAM_CODE, false));

        //EAM_SRC EAM来源
        this.addColumn(new Column("eam_src", MesColumnDescDef.EAM_SRC))
                .setDefValue(1);

        //IS_TAIL_CMP 是否尾套完成(y、n)
        this.addColumn(new Column("is_tail_cmp", MesColumnDescDef.IS_TAIL_CMP, false))
                .setDefValue("n");

        //LAST_MSG_DATE 最近一次交换消息的时间
        this.addColumn(new Column("last_msg_date", MesColumnDescDef.LAST_MSG_DATE));

        //TF_CODE 最近一次同步的trackfunction名称
        this.addColumn(new Column("tf_code", MesColumnDescDef.TF_CODE));

        //IS_REL_MO 是否上料工单
        this.addColumn(new Column("is_rel_mo", MesColumnDescDef.IS_REL_MO, false))
                .setDefValue("n");

        //REL_BY 上料操作用户
        this.addColumn(new Column("rel_by", MesColumnDescDef.REL_BY));

        //REL_DATE 上料时间
        this.addColumn(new Column("rel_date", MesColumnDescDef.REL_DATE));

        //UN_REL_BY 卸料操作用户
        this.addColumn(new Column("un_rel_by", MesColumnDescDef.UN_REL_BY));

        //UN_REL_DATE 卸料时间
        this.addColumn(new Column("un_rel_date", MesColumnDescDef.UN_REL_DATE));

        //THIS_USED_TIMES 当前使用次数
        this.addColumn(new Column("this_used_times", MesColumnDescDef.THIS_USED_TIMES))
                .setDefValue(0);

        //TOT_USED_TIMES 累计使用次数
        this.addColumn(new Column("tot_used_times", MesColumnDescDef.TOT_USED_TIMES))
                .setDefValue(0);

        //UK_USED_TIMES 套内累计使用次数
        this.addColumn(new Column("uk_used_times", MesColumnDescDef.UK_USED_TIMES))
                .setDefValue(0);

        //FIRST_PANEL_QTY 首次上模产品数量
        this.addColumn(new Column("first_panel_qty", MesColumnDescDef.FIRST_PANEL_QTY))
                .setDefValue(0);

        //LAST_PANEL_QTY 上次上模产品数量
        this.addColumn(new Column("last_panel_qty", MesColumnDescDef.LAST_PANEL_QTY))
                .setDefValue(0);

        //WP_CODE 工序编码
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE));

        //WU_CODE 作业单元编码
        this.addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE))
                .setDefValue("-");

        //REL_DEV_CODE 上模设备编码
        this.addColumn(new Column("rel_dev_code", MesColumnDescDef.REL_DEV_CODE));

        //EAM_IS_MAIN EAM是否是主治具(y、n)
        this.addColumn(new Column("eam_is_main", MesColumnDescDef.EAM_IS_MAIN))
                .setDefValue("y");

        //EAM_MAIN_CODE 主治具编码或虚拟套件编码
        this.addColumn(new Column("eam_main_code", MesColumnDescDef.EAM_MAIN_CODE));

        //IS_SET_ZERO EAM是否已经重置计数(y、n)
        this.addColumn(new Column("is_set_zero", MesColumnDescDef.IS_SET_ZERO))
                .setDefValue("n");

        //SET_ZERO_RQDATE 申请设为ZERO时间
        this.addColumn(new Column("set_zero_rqdate", MesColumnDescDef.SET_ZERO_RQDATE));

        //IOT_FLAG_STAT IOT标志状态
        this.addColumn(new Column("iot_flag_stat", MesColumnDescDef.IOT_FLAG_STAT))
                .setDefValue(0);

        //MES_USEMO_DATE 工单使用日期
        this.addColumn(new Column("mes_usemo_date", MesColumnDescDef.MES_USEMO_DATE));

        //REMARK 备注
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        //MES_IS_MTLD 是否组件
        this.addColumn(new Column("mes_is_mtld", MesColumnDescDef.MES_IS_MTLD)).setStore(false);

        //EAM_FROCK_SRC 治具来源
        this.addColumn(new Column("eam_frock_src", MesColumnDescDef.EAM_FROCK_SRC)).setStore(false);

        //MES_IS_MAIN_MTOOL 是否有效主治具
        this.addColumn(new Column("mes_is_main_mtool", MesColumnDescDef.MES_IS_MAIN_MTOOL)).setStore(false);

        //EAM_FROCK_CODE 治具编码
        this.addColumn(new Column("eam_frock_code", MesColumnDescDef.EAM_FROCK_CODE)).setStore(false);

        //EAM_FROCK_NAME 治具名称
        this.addColumn(new Column("eam_frock_name", MesColumnDescDef.EAM_FROCK_NAME)).setStore(false);

        //EAM_MD_CODE 机器编码
        this.addColumn(new Column("eam_md_code", MesColumnDescDef.EAM_MD_CODE)).setStore(false);

        //EAM_MD_NAME 设备名称
        this.addColumn(new Column("eam_md_name", MesColumnDescDef.EAM_MD_NAME)).setStore(false);

        //MTLD_NUMS 组件数
        this.addColumn(new Column("mtld_nums", MesColumnDescDef.MTLD_NUMS)).setStore(false);

        //NOT_MTLD_NUMS 非组件数
        this.addColumn(new Column("not_mtld_nums", MesColumnDescDef.NOT_MTLD_NUMS)).setStore(false);

        //MTLD_DATE 组件数据生成时间
        this.addColumn(new Column("mtld_date", MesColumnDescDef.MTLD_DATE)).setStore(false);

        // Same partitioning as the queue and repair tables: the created_date column with a MONTH
        // cycle and a cycle value of 6. The three calls describe one setting and are meant to be
        // changed together.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // moeam_inc alone is the primary key, so the same mo_code and eam_code pair may appear in
        // several rows; none of the indexes here makes that pair unique.
        this.addIndex(new Index("pk_mes_mo_eam", IndexType.PRIMARY_KEY, "moeam_inc"));

        // Each secondary index covers one column: work order, EAM code, the last synced tf_code
        // and the mounting device. Queries by pl_code, wp_code or org_code have no index of their
        // own.
        this.addIndex(new Index("ix_mes_mo_eam_1", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_mes_mo_eam_2", IndexType.NON_UNIQUE, "eam_code"));
        this.addIndex(new Index("ix_mes_mo_eam_3", IndexType.NON_UNIQUE, "tf_code"));
        // rel_dev_code is indexed, but rel_by, rel_date and the unload columns un_rel_by and
        // un_rel_date are not, so searches by operator or time cannot use an index.
        this.addIndex(new Index("ix_mes_mo_eam_4", IndexType.NON_UNIQUE, "rel_dev_code"));
    }

}
