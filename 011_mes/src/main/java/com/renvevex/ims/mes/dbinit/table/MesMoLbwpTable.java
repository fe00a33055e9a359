/*
 * Declares the table mes_mo_lbwp to the dbinit framework. The constructor names the table and sets
 * system code mes, then registers its columns in three steps: first the ordinary columns with
 * their defaults, then a block of columns flagged setStore(false), and last the partition settings
 * and indexes. Its key column lbwp_id appears again in mes_mo_lbwp_sub and mes_mo_lbwp_uno. Its
 * indexed bat_lbwp_id column is the first primary key column of mes_mo_lbwp_tflb. Partitioning
 * uses created_date with cycle type MONTH and cycle value 3, the same settings as the tflb and uno
 * tables.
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

@DbMetaData
public class MesMoLbwpTable extends Table {
    public MesMoLbwpTable() {
        super("mes_mo_lbwp","标签流转日志表");
        this.setSystemCode("mes");
        // lbwp_id alone forms pk_mes_mo_lbwp, which is the only unique index on this table.
        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID,false));
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        this.addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false));
        this.addColumn(new Column("lb_sku_code",MesColumnDescDef.LB_SKU_CODE));
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE));
        this.addColumn(new Column("lb_grp", MesColumnDescDef.LB_GRP));
        this.addColumn(new Column("tmp_lb_grp", MesColumnDescDef.TMP_LB_GRP));
        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID,false));
        // Here wp_code carries the false flag, whereas mes_mo_lbwp_sub declares wp_code without
        // it.
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE,false));
        this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE));
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));
        this.addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE)).setDefValue("-");
        this.addColumn(new Column("lbwp_pbdate", MesColumnDescDef.LBWP_PBDATE));
        this.addColumn(new Column("lbwp_pedate",MesColumnDescDef.LBWP_PEDATE));
        // wp_rs defaults to 99 here without the flag; the sub and uno tables declare it with the
        // flag.
        this.addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS)).setDefValue(99);
        this.addColumn(new Column("ng_judge_type",MesColumnDescDef.NG_JUDGE_TYPE)).setDefValue(0);
        this.addColumn(new Column("next_mo_tpwp_id", MesColumnDescDef.NEXT_MO_TPWP_ID));
        // next_wp_code exists only in this table. mes_mo_lbwp_sub keeps next_mo_tpwp_id but has no
        // next_wp_code.
        this.addColumn(new Column("next_wp_code",MesColumnDescDef.NEXT_WP_CODE));
        this.addColumn(new Column("is_tf_lb", MesColumnDescDef.IS_TF_LB)).setDefValue("n");
        this.addColumn(new Column("new_lbtype_code", MesColumnDescDef.NEW_LBTYPE_CODE));
        this.addColumn(new Column("new_lb_code", MesColumnDescDef.NEW_LB_CODE));
        this.addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE));
        this.addColumn(new Column("src_mo_code", MesColumnDescDef.SRC_MO_CODE));
        this.addColumn(new Column("src_lb_type", MesColumnDescDef.SRC_LB_TYPE));
        this.addColumn(new Column("is_split_lb", MesColumnDescDef.IS_SPLIT_LB)).setDefValue("n");
        this.addColumn(new Column("wp_rp_qty", MesColumnDescDef.WP_RP_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_mj_qty", MesColumnDescDef.WP_MJ_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_sp_qty", MesColumnDescDef.WP_SP_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_rw_qty", MesColumnDescDef.WP_RW_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("cur_wvalue",MesColumnDescDef.CUR_WVALUE));
        // wp_flow_stat and is_wp_cmp have no flag here, but they keep the same defaults, 1 and
        // "n", as in mes_mo_lbwp_sub, where both are flagged.
        this.addColumn(new Column("wp_flow_stat",MesColumnDescDef.WP_FLOW_STAT)).setDefValue(1);
        this.addColumn(new Column("retest_stat",MesColumnDescDef.RETEST_STAT)).setDefValue(0);
        this.addColumn(new Column("is_wp_cmp",MesColumnDescDef.IS_WP_CMP)).setDefValue("n");
        // bat_lbwp_id carries the false flag here, though not in mes_mo_lbwp_sub. It is indexed
        // below by ix_mes_mo_lbwp_3 and is the leading primary key column of mes_mo_lbwp_tflb.
        this.addColumn(new Column("bat_lbwp_id", MesColumnDescDef.BAT_LBWP_ID,false));
        this.addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE)).setDefValue(0);
        // track_num takes its description from BsColumnDescDef, while every other column in this
        // file uses MesColumnDescDef. mes_mo_lbwp_sub describes track_num with
        // MesColumnDescDef.TRACK_NUM.
        this.addColumn(new Column("track_num", BsColumnDescDef.TRACK_NUM)).setDefValue(0);
        this.addColumn(new Column("sd_cl_user", MesColumnDescDef.SD_CL_USER));
        this.addColumn(new Column("sd_cl_date", MesColumnDescDef.SD_CL_DATE));
        this.addColumn(new Column("pallet_code", MesColumnDescDef.PALLET_CODE));
        this.addColumn(new Column("rework_tp_code",MesColumnDescDef.REWORK_TP_CODE));
        this.addColumn(new Column("is_lbwp_copy", MesColumnDescDef.IS_LBWP_COPY)).setDefValue("n");
        this.addColumn(new Column("pre_mo_tpwp_id", MesColumnDescDef.PRE_MO_TPWP_ID));
        this.addColumn(new Column("pre_wp_code",MesColumnDescDef.PRE_WP_CODE));
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // From here through shift_info, all seventeen columns are flagged setStore(false) and none
        // has a default. A new column that must be flagged the same way belongs in this block.
        this.addColumn(new Column("is_bl_rel",MesColumnDescDef.IS_BL_REL)).setStore(false);
        this.addColumn(new Column("mes_is_lbcl",MesColumnDescDef.MES_IS_LBCL)).setStore(false);
        this.addColumn(new Column("start_date",MesColumnDescDef.START_DATE)).setStore(false);
        this.addColumn(new Column("end_date",MesColumnDescDef.END_DATE)).setStore(false);
        this.addColumn(new Column("cl_time",MesColumnDescDef.CL_TIME)).setStore(false);
        this.addColumn(new Column("mes_inp_qty",MesColumnDescDef.MES_INP_QTY)).setStore(false);
        this.addColumn(new Column("mes_ng_qty",MesColumnDescDef.MES_NG_QTY)).setStore(false);
        this.addColumn(new Column("fpy",MesColumnDescDef.FPY)).setStore(false);
        this.addColumn(new Column("reach_rate",MesColumnDescDef.REACH_RATE)).setStore(false);
        this.addColumn(new Column("tlpd",MesColumnDescDef.TLPD)).setStore(false);
        this.addColumn(new Column("dosages",MesColumnDescDef.DOSAGES)).setStore(false);
        this.addColumn(new Column("point_loc_bad_qty",MesColumnDescDef.POINT_LOC_BAD_QTY)).setStore(false);
        this.addColumn(new Column("point_loc_fra_def",MesColumnDescDef.POINT_LOC_FRA_DEF)).setStore(false);
        this.addColumn(new Column("point_loc_stan_fra_def",MesColumnDescDef.POINT_LOC_STAN_FRA_DEF)).setStore(false);
        this.addColumn(new Column("oe",MesColumnDescDef.OE)).setStore(false);
        this.addColumn(new Column("is_shift",MesColumnDescDef.IS_SHIFT)).setStore(false);
        this.addColumn(new Column("shift_info",MesColumnDescDef.SHIFT_INFO)).setStore(false);
        // The three partition calls use the same values as in mes_mo_lbwp_tflb and
        // mes_mo_lbwp_uno. A change here may need the same change in those two tables.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);
        // The non-unique indexes cover mo_code, lb_code, bat_lbwp_id and mo_tpwp_id, one column
        // each. Lookups by lbwp_id go through the primary key.
        this.addIndex(new Index("pk_mes_mo_lbwp", IndexType.PRIMARY_KEY, new String[]{"lbwp_id"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_3", IndexType.NON_UNIQUE, new String[]{"bat_lbwp_id"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_5", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
    }
}
