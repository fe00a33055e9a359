/*
 * Declares the schema of mes_mo_lb, the label master table, with one row per label under a
 * production plan order. The constructor does all the work. It names the table, assigns it to the
 * mes system code, registers the stored columns, declares partitioning on created_date, and
 * finishes with a composite primary key plus four single-column indexes. Columns marked
 * setStore(false) travel with the record but, per the file's own note, get no database column.
 * Defaults mean a new label row starts at status 99 with zero quantities, and each is_ flag that
 * has a default starts at "n".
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

import java.math.BigDecimal;

/**
 * 工单主标签数据库表定义
 *
 */
@DbMetaData
public class MesMoLbTable extends Table {

    /**
     * Every piece of table metadata is built in this constructor, so each instance carries the
     * complete definition, and columns are registered in the order of the addColumn calls.
     */
    public MesMoLbTable() {
        // The first argument is the physical table name, which also appears inside every pk_/ix_
        // index name below; the second is the display name.
        super("mes_mo_lb", "工单主标签表");

        // Assigns the table to the mes module; the other tables in this package set the same code.
        setSystemCode("mes");

        //组织编码
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        //生产计划单号
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        //标签号
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        //标签数量
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false)).setDefValue(BigDecimal.ZERO);
        //初始标签数量
        addColumn(new Column("init_lb_qty", MesColumnDescDef.INIT_LB_QTY,false)).setDefValue(BigDecimal.ZERO);
        //料号
        addColumn(new Column("sku_code", MesColumnDescDef.SKU_CODE));
        //标签类型
        addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE));
        //标签批
        addColumn(new Column("lb_grp", MesColumnDescDef.LB_GRP));
        //临时标签批
        addColumn(new Column("tmp_lb_grp", MesColumnDescDef.TMP_LB_GRP));
        //即时投产工艺ID
        addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID));
        //设备编码
        addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));
        //工序编码
        addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE));
        //本道工艺开始时间
        addColumn(new Column("lbwp_pbdate", MesColumnDescDef.LBWP_PBDATE));
        //本道工艺结束时间
        addColumn(new Column("lbwp_pedate", MesColumnDescDef.LBWP_PEDATE));
        //状态（99待投产;00未结转;01投产中;02投产完;10待完工;11完工中;12完工完成;20待领退料;21已领退料;30待返修;31已返修;40待拆盘;41拆盘完成;50已报废;51待拆分标签;52拆分标签完成;70待退货;71已退货;）
        addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS)).setDefValue(99);
        //不良判定模式(0:最后不良;1:最差不良;2:按直通次数;3:取最多不良)
        addColumn(new Column("ng_judge_type", MesColumnDescDef.NG_JUDGE_TYPE)).setDefValue(0);
        //下工序即时投产工艺ID
        addColumn(new Column("next_mo_tpwp_id", MesColumnDescDef.NEXT_MO_TPWP_ID));
        //下道工艺编号
        addColumn(new Column("next_wp_code", MesColumnDescDef.NEXT_WP_CODE));
        //是否统辅料(生产或领退料用)
        addColumn(new Column("is_tf_lb", MesColumnDescDef.IS_TF_LB)).setDefValue("n");
        //新标签类型
        addColumn(new Column("new_lbtype_code", MesColumnDescDef.NEW_LBTYPE_CODE));
        //新标签号(用于标签变更)
        addColumn(new Column("new_lb_code", MesColumnDescDef.NEW_LB_CODE));
        //原标签号(用于返修标签用）
        addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE));
        //父标签号(用于返修、拆分标签）
        addColumn(new Column("org_lb_code", MesColumnDescDef.ORG_LB_CODE));
        //源生产计划单号
        addColumn(new Column("src_mo_code", MesColumnDescDef.SRC_MO_CODE));
        //源标签状态
        addColumn(new Column("src_lb_type", MesColumnDescDef.SRC_LB_TYPE)).setDefValue(99);
        //是否已拆分(用于原标签状态)
        addColumn(new Column("is_split_lb", MesColumnDescDef.IS_SPLIT_LB)).setDefValue("n");
        //本工序良品数量
        addColumn(new Column("wp_rp_qty", MesColumnDescDef.WP_RP_QTY)).setDefValue(BigDecimal.ZERO);
        //本工序抹件数量
        addColumn(new Column("wp_mj_qty", MesColumnDescDef.WP_MJ_QTY)).setDefValue(BigDecimal.ZERO);
        //本工序半成品数量
        addColumn(new Column("wp_sp_qty", MesColumnDescDef.WP_SP_QTY)).setDefValue(BigDecimal.ZERO);
        //本工序报废数量
        addColumn(new Column("wp_rw_qty", MesColumnDescDef.WP_RW_QTY)).setDefValue(BigDecimal.ZERO);
        //本工序补片数量
        addColumn(new Column("wp_pt_qty", MesColumnDescDef.WP_PT_QTY)).setDefValue(BigDecimal.ZERO);
        //制程时长
        addColumn(new Column("cur_wvalue", MesColumnDescDef.CUR_WVALUE));
        //面次(用于双面贴片)
        addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE)).setDefValue(0);
        //过站次数
        addColumn(new Column("track_num", BsColumnDescDef.TRACK_NUM)).setDefValue(0);
        //LPNID
        addColumn(new Column("lpn_id", MesColumnDescDef.LPN_ID));
        //LPN
        addColumn(new Column("lpn", MesColumnDescDef.LPN));
        //标签归集人
        addColumn(new Column("lb_grp_user", MesColumnDescDef.LB_GRP_USER));
        //标签归集时间
        addColumn(new Column("lb_grp_date", MesColumnDescDef.LB_GRP_DATE));
        //标签工艺id
        addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID));
        //生产批工艺id(用于批次投产)
        addColumn(new Column("bat_lbwp_id", MesColumnDescDef.BAT_LBWP_ID));
        //RMA编号
        addColumn(new Column("rma_code", MesColumnDescDef.RMA_CODE));
        //本工序是否完工
        addColumn(new Column("is_wp_cmp", MesColumnDescDef.IS_WP_CMP)).setDefValue("n");
        //是否变更标签
        addColumn(new Column("is_chg_lb", MesColumnDescDef.IS_CHG_LB)).setDefValue("n");
        //变更生产计划单号
        addColumn(new Column("chg_mo_code", MesColumnDescDef.CHG_MO_CODE));
        //变更标签人
        addColumn(new Column("chglb_user", MesColumnDescDef.CHGLB_USER));
        //变更标签时间
        addColumn(new Column("chglb_date", MesColumnDescDef.CHGLB_DATE));
        //是否打印
        addColumn(new Column("is_print", MesColumnDescDef.IS_PRINT)).setDefValue("n");
        //打印人
        addColumn(new Column("print_user", MesColumnDescDef.PRINT_USER));
        //打印时间
        addColumn(new Column("print_date", MesColumnDescDef.PRINT_DATE));
        //打印次数
        addColumn(new Column("print_times", MesColumnDescDef.PRINT_TIMES)).setDefValue(0);
        //是否拆料
        addColumn(new Column("is_sdcl", MesColumnDescDef.IS_SDCL)).setDefValue("n");
        //拆料人
        addColumn(new Column("sd_cl_user", MesColumnDescDef.SD_CL_USER));
        //拆料时间
        addColumn(new Column("sd_cl_date", MesColumnDescDef.SD_CL_DATE));
        //是否排盘
        addColumn(new Column("is_cpx_pack", MesColumnDescDef.IS_CPX_PACK)).setDefValue("n");
        //托盘编号
        addColumn(new Column("pallet_code", MesColumnDescDef.PALLET_CODE));
        //返工性质(返工性质代码表)
        addColumn(new Column("rework_tp_code", MesColumnDescDef.REWORK_TP_CODE));
        //备注
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        //下面为暂存字段，无需存储到数据库
        //累计标签(用于标签数量显示)
        addColumn(new Column("acclb_code", MesColumnDescDef.ACCLB_CODE)).setStore(false);
        //子标签类型
        addColumn(new Column("sub_lbtype_code", MesColumnDescDef.SUB_LBTYPE_CODE)).setStore(false);
        //尾箱标志('0'默认的标签;'1'尾箱)
        addColumn(new Column("mes_is_tailbox", MesColumnDescDef.MES_IS_TAILBOX)).setStore(false);
        //下一工序顺序
        addColumn(new Column("wp_scan_order", MesColumnDescDef.WP_SCAN_ORDER)).setStore(false);
        // Still inside the non-persisted block, so wp_revoke_state exists on the record only and
        // has no column in the table.
        addColumn(new Column("wp_revoke_state", MesColumnDescDef.WP_REVOKE_STATE)).setStore(false);
        // lb_qty_later takes its description from the generic BsColumnDescDef.QTY rather than the
        // MES label-quantity definitions used by lb_qty and init_lb_qty, and like its neighbours
        // it is not stored.
        addColumn(new Column("lb_qty_later", BsColumnDescDef.QTY)).setStore(false);
        //提交批量执行的作业
        addColumn(new Column("submit_bat_execs", MesColumnDescDef.SUBMIT_BAT_EXECS)).setStore(false);
        // lbtype_name, wp_code and wp_name are not persisted. The stored row identifies its steps
        // through wu_code, next_wp_code and the process ids instead.
        addColumn(new Column("lbtype_name", MesColumnDescDef.LBTYPE_NAME)).setStore(false);
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE)).setStore(false);
        addColumn(new Column("wp_name", MesColumnDescDef.WP_NAME)).setStore(false);
        // mes_delay_time ends this non-persisted run. The two columns after it, is_third_print and
        // prod_lotno, carry no setStore(false) and are stored like the main block.
        addColumn(new Column("mes_delay_time", MesColumnDescDef.MES_DELAY_TIME)).setStore(false);
        //第三方资料是否打印标记
        addColumn(new Column("is_third_print", BsColumnDescDef.IS_THIRD_PRINT)).setDefValue("n");
        //生产批标识
        addColumn(new Column("prod_lotno", MesColumnDescDef.PROD_LOTNO));

        // Partitioning keys on created_date with a monthly cycle type and a cycle value of 3.
        // mes_mo_lb_track uses the same three settings, while the recall tables mes_mo_lbcl and
        // mes_mo_lbcl_dt use 6.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        //下面字段用于标签分盘分卷方式,无需存储到数据库
        //是否主标签
        addColumn(new Column("is_main_lb_code", MesColumnDescDef.IS_MAIN_LB_CODE)).setStore(false);
        //MES分卷方式
        addColumn(new Column("mes_split_type", MesColumnDescDef.MES_SPLIT_TYPE)).setStore(false);

        // The primary key is the triple mo_code, lb_code, org_code, so one label code may appear
        // under several orders. For example, label L1 under order MO1 and under MO2 in org A gives
        // two rows, but a second L1/MO1/A row is rejected.
        addIndex(new Index("pk_mes_mo_lb", IndexType.PRIMARY_KEY, new String[]{"mo_code", "lb_code", "org_code"}));
        // Serves fetching every label of one order.
        addIndex(new Index("ix_mes_mo_lb_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        // Serves looking a label up by code alone. The primary key cannot serve this, since
        // lb_code is not its leading column.
        addIndex(new Index("ix_mes_mo_lb_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        // Indexes the label batch column; tmp_lb_grp has no index.
        addIndex(new Index("ix_mes_mo_lb_3", IndexType.NON_UNIQUE, new String[]{"lb_grp"}));
        // Links labels to their instant-production process step id, the same column that
        // mes_mo_lb_tp_attr indexes.
        addIndex(new Index("ix_mes_mo_lb_4", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
    }
}
