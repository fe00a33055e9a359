/*
 * Declares the table mes_mo_lbwp_sub to the dbinit framework. The constructor names the table,
 * tags it with system code mes, and then registers its columns, defaults and indexes on the Table
 * base class, so an instance holds the whole definition once construction returns. Most of its
 * columns match ones declared for mes_mo_lbwp, and it also carries lbwp_id, mo_code, lb_code and
 * mo_tpwp_id, each with its own index. Unlike the other three tables in this document, it sets no
 * partition column or partition cycle.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoLbwpSubTable extends Table {
    /**
     * addColumn returns an object, and the setDefValue or setStore call chained onto it applies to
     * the column that was just added. Each column is therefore declared, and given its default or
     * store flag, in a single statement.
     */
    public MesMoLbwpSubTable() {
        super("mes_mo_lbwp_sub","标签流转日志副表");
        this.setSystemCode("mes");
        // The first seven columns, lbwp_sub_id through mo_tpwp_id, take a trailing false and no
        // default. Later flagged columns such as wp_rs and the lbwp_*_qty counters pair that flag
        // with a default. lbwp_sub_id alone forms pk_mes_mo_lbwp_sub.
        this.addColumn(new Column("lbwp_sub_id", MesColumnDescDef.LBWP_SUB_ID,false));
        // lbwp_id uses the same name and description constant as the primary key column of
        // mes_mo_lbwp, and it is indexed below by ix_mes_mo_lbwp_sub_4.
        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID,false));
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        this.addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false));
        this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID,false));
        this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE));
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE));
        // wu_code defaults to the string "-" rather than a number or "n". mes_mo_lbwp declares the
        // same default.
        this.addColumn(new Column("wu_code", MesColumnDescDef.WU_CODE)).setDefValue("-");
        this.addColumn(new Column("lbwp_pbdate", MesColumnDescDef.LBWP_PBDATE));
        this.addColumn(new Column("lbwp_pedate",MesColumnDescDef.LBWP_PEDATE));
        // Here wp_rs carries the false flag as well as default 99, while mes_mo_lbwp declares
        // wp_rs with the same default but without the flag.
        this.addColumn(new Column("wp_rs", MesColumnDescDef.WP_RS,false)).setDefValue(99);
        this.addColumn(new Column("ng_judge_type",MesColumnDescDef.NG_JUDGE_TYPE)).setDefValue(0);
        // The four wp_*_qty counters start at BigDecimal.ZERO and have no flag, exactly as in
        // mes_mo_lbwp.
        this.addColumn(new Column("wp_rp_qty", MesColumnDescDef.WP_RP_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_mj_qty", MesColumnDescDef.WP_MJ_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_sp_qty", MesColumnDescDef.WP_SP_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_rw_qty", MesColumnDescDef.WP_RW_QTY)).setDefValue(BigDecimal.ZERO);
        // In this table wp_flow_stat and is_wp_cmp carry the false flag, which mes_mo_lbwp omits.
        // Their defaults, 1 and "n", are the same in both tables.
        this.addColumn(new Column("wp_flow_stat",MesColumnDescDef.WP_FLOW_STAT,false)).setDefValue(1);
        // Every is_* column here defaults to the lowercase one-letter string "n", so Java code
        // comparing these values with equals must use the same case.
        this.addColumn(new Column("is_wp_cmp",MesColumnDescDef.IS_WP_CMP, false)).setDefValue("n");
        this.addColumn(new Column("rework_tp_code",MesColumnDescDef.REWORK_TP_CODE));
        this.addColumn(new Column("mo_job_dt_code",MesColumnDescDef.MO_JOB_DT_CODE));
        this.addColumn(new Column("wc_code", MesColumnDescDef.WC_CODE));
        this.addColumn(new Column("team_code",MesColumnDescDef.TEAM_CODE));
        // These five lbwp_*_qty counters each carry the flag and a zero default, and none of them
        // is declared in mes_mo_lbwp.
        this.addColumn(new Column("lbwp_pass_qty", MesColumnDescDef.LBWP_PASS_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("lbwp_iw_qty", MesColumnDescDef.LBWP_IW_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("lbwp_pw_qty", MesColumnDescDef.LBWP_PW_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("lbwp_qc_qty", MesColumnDescDef.LBWP_QC_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("lbwp_bad_qty", MesColumnDescDef.LBWP_BAD_QTY,false)).setDefValue(BigDecimal.ZERO);
        // lack_qty defaults to zero like the counters above it, but it has no flag.
        this.addColumn(new Column("lack_qty", MesColumnDescDef.LACK_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("heat_flow_code", MesColumnDescDef.HEAT_FLOW_CODE));
        // check_stat has the flag and default 1, and it appears only in this table of the four.
        this.addColumn(new Column("check_stat", MesColumnDescDef.CHECK_STAT,false)).setDefValue(1);
        this.addColumn(new Column("qctp_code", MesColumnDescDef.QCTP_CODE));
        this.addColumn(new Column("cl_code", MesColumnDescDef.CL_CODE));
        // lb_work_type is the one flagged column after the first seven that gets no default.
        this.addColumn(new Column("lb_work_type", MesColumnDescDef.LB_WORK_TYPE,false));
        this.addColumn(new Column("rp_code", MesColumnDescDef.RP_CODE));
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE));
        this.addColumn(new Column("lb_sku_code",MesColumnDescDef.LB_SKU_CODE));
        this.addColumn(new Column("lbtype_code", MesColumnDescDef.LBTYPE_CODE));
        this.addColumn(new Column("lb_grp", MesColumnDescDef.LB_GRP));
        this.addColumn(new Column("tmp_lb_grp", MesColumnDescDef.TMP_LB_GRP));
        this.addColumn(new Column("next_mo_tpwp_id", MesColumnDescDef.NEXT_MO_TPWP_ID));
        this.addColumn(new Column("pre_mo_tpwp_id", MesColumnDescDef.PRE_MO_TPWP_ID));
        this.addColumn(new Column("pre_wp_code", MesColumnDescDef.PRE_WP_CODE));
        this.addColumn(new Column("is_tf_lb", MesColumnDescDef.IS_TF_LB)).setDefValue("n");
        this.addColumn(new Column("new_lbtype_code", MesColumnDescDef.NEW_LBTYPE_CODE));
        this.addColumn(new Column("new_lb_code", MesColumnDescDef.NEW_LB_CODE));
        this.addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE));
        this.addColumn(new Column("src_mo_code", MesColumnDescDef.SRC_MO_CODE));
        this.addColumn(new Column("src_lb_type", MesColumnDescDef.SRC_LB_TYPE));
        this.addColumn(new Column("is_split_lb", MesColumnDescDef.IS_SPLIT_LB)).setDefValue("n");
        this.addColumn(new Column("cur_wvalue", MesColumnDescDef.CUR_WVALUE));
        this.addColumn(new Column("retest_stat", MesColumnDescDef.RETEST_STAT)).setDefValue(0);
        this.addColumn(new Column("bat_lbwp_id", MesColumnDescDef.BAT_LBWP_ID));
        this.addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE)).setDefValue(0);
        this.addColumn(new Column("track_num", MesColumnDescDef.TRACK_NUM)).setDefValue(0);
        this.addColumn(new Column("sd_cl_user", MesColumnDescDef.SD_CL_USER));
        this.addColumn(new Column("sd_cl_date", MesColumnDescDef.SD_CL_DATE));
        this.addColumn(new Column("pallet_code", MesColumnDescDef.PALLET_CODE));
        this.addColumn(new Column("is_lbwp_copy", MesColumnDescDef.IS_LBWP_COPY)).setDefValue("n");
        // lb_code_text reuses the LB_CODE description constant of lb_code. It and the next column
        // are the only ones in this table flagged setStore(false).
        this.addColumn(new Column("lb_code_text",MesColumnDescDef.LB_CODE)).setStore(false);
        this.addColumn(new Column("lb_reamin_rk_qty",MesColumnDescDef.LB_REAMIN_RW_QTY)).setStore(false);
        this.addColumn(new Column("start_job_qty",MesColumnDescDef.START_JOB_QTY)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("heat_code", MesColumnDescDef.HEAT_CODE));
        this.addColumn(new Column("heat_lotno", MesColumnDescDef.HEAT_LOTNO));
        // first_cl_code shares the CL_CODE description constant with cl_code.
        this.addColumn(new Column("first_cl_code", MesColumnDescDef.CL_CODE));
        this.addColumn(new Column("out_cfm_code",MesColumnDescDef.OUT_CFM_CODE));
        // The primary key is the single column lbwp_sub_id. The four non-unique indexes each cover
        // one lookup column: mo_code, lb_code, mo_tpwp_id and lbwp_id.
        this.addIndex(new Index("pk_mes_mo_lbwp_sub", IndexType.PRIMARY_KEY, new String[]{"lbwp_sub_id"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_sub_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_sub_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_sub_3", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
        this.addIndex(new Index("ix_mes_mo_lbwp_sub_4", IndexType.NON_UNIQUE, new String[]{"lbwp_id"}));
    }
}
