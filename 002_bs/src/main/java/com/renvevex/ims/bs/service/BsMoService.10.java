package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.web.util.BaseService;

/**
 * Every method returns a fixed SELECT over one table, with no WHERE or ORDER BY. The database
 * decides row order, and every row comes back. Nothing is bound from input, so each call yields
 * the same text.
 */
public class BsMoService extends BaseService {

    /*
     *  生产工单
     */
    public String getBsMo(){
        // Each piece is a string literal, so the whole concatenation is a compile-time constant.
        // It is built once and interned, not rebuilt on each call.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "phase_code, \n"
                + "wplan_code, \n"
                + "erp_mo, \n"
                + "mo_type, \n"
                + "prod_code, \n"
                + "cust_code, \n"
                + "p_qty, \n"
                + "init_pbdate, \n"
                + "init_pedate, \n"
                + "delivery_date, \n"
                + "is_outs, \n"
                + "sup_code, \n"
                + "bom_ver, \n"
                + "pt_code, \n"
                + "cal_res_type, \n"
                + "tp_code, \n"
                + "mo_stat, \n"
                + "mo_mp_stat, \n"
                + "mo_mp_bdate, \n"
                + "mo_mp_edate, \n"
                + "pm_dpart, \n"
                + "mtrl_mp_stat, \n"
                + "mo_omtrl_type, \n"
                + "is_over, \n"
                + "mo_grp, \n"
                + "mo_grp_type, \n"
                + "is_bonded, \n"
                + "is_prochk, \n"
                + "prochk_by, \n"
                + "prochk_date, \n"
                + "prod_sku_code, \n"
                + "prod_lotno, \n"
                + "sku_src, \n"
                + "mtrl_lotno, \n"
                + "is_cancel, \n"
                + "cancel_date, \n"
                + "cancel_user, \n"
                + "cancel_cause, \n"
                + "fl_rule, \n"
                + "rcv_type, \n"
                + "rcv_stat, \n"
                + "rcv_bdate, \n"
                + "rcv_edate, \n"
                + "include_pos, \n"
                + "is_tf_lock, \n"
                + "tf_lock_date, \n"
                + "is_complex_mo, \n"
                + "complex_mo_code, \n"
                + "vm_store_code, \n"
                + "have_paused, \n"
                + "is_mtrlover, \n"
                + "mo_code_src, \n"
                + "lbcre_type, \n"
                + "init_lbtype_code, \n"
                + "lb_stdqty, \n"
                + "lbrule_code, \n"
                + "olbrule_code, \n"
                + "label_temp_code, \n"
                + "pspl_fst_type \n"
                + "from bs_mo \n";
        return sql;
    }

    /*
     *  工单排程工序
     */
    public String getMoSchedWp(){
        // mo_tpwp_id also appears in the selects on bs_aps_wp_sched_dt, bs_mo_lb_stdacc,
        // mas_wp_out and bs_mo_tpwp. It is the column these result sets have in common.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "seq, \n"
                + "mo_tpwp_id, \n"
                + "wu_code, \n"
                + "p_qty, \n"
                + "wp_pbdate, \n"
                + "wp_pedate, \n"
                + "std_cy, \n"
                + "person_num, \n"
                + "is_cancel \n"
                + "from bs_mo_sched_wp \n";
        return sql;
    }

    /*
     *  APS工单排程单身
     */
    public String getApsWpSchedDt(){
        // global_id comes first here and in the bs_aps_wp_sched_hd select. seq and sub_seq are
        // both read, so detail rows carry a two-level order.
        String sql = "select \n"
                + "global_id, \n"
                + "org_code, \n"
                + "aps_wp_code, \n"
                + "seq, \n"
                + "sub_seq, \n"
                + "is_thisnew, \n"
                + "mo_tpwp_id, \n"
                + "tp_code, \n"
                + "tp_seq, \n"
                + "wp_code, \n"
                + "wu_code, \n"
                + "p_qty, \n"
                + "remain_qty, \n"
                + "rem_minutes, \n"
                + "wp_pbdate, \n"
                + "wp_pedate, \n"
                + "std_cy, \n"
                + "person_num, \n"
                + "par_wp_grp, \n"
                + "par_wp_grp_type, \n"
                + "def_pbdate, \n"
                + "wp_work_type, \n"
                + "aps_pbdate, \n"
                + "aps_pedate \n"
                + "from bs_aps_wp_sched_dt \n";
        return sql;
    }

    /*
     *  APS工单排程单头
     */
    public String getApsWpSchedHd(){
        // Header rows carry seq as well as mo_code and aps_wp_code. This select alone does not
        // make any one of them unique.
        String sql = "select \n"
                + "global_id, \n"
                + "org_code, \n"
                + "aps_wp_code, \n"
                + "seq, \n"
                + "mo_code, \n"
                + "mo_stat, \n"
                + "is_thisnew, \n"
                + "phase_code, \n"
                + "wplan_code, \n"
                + "wplan_code_par, \n"
                + "erp_mo, \n"
                + "mo_type, \n"
                + "mo_mp_stat, \n"
                + "prod_code, \n"
                + "cust_code, \n"
                + "pbdate, \n"
                + "pedate, \n"
                + "p_qty, \n"
                + "delivery_date, \n"
                + "tp_code, \n"
                + "pt_code, \n"
                + "pl_code, \n"
                + "bom_side, \n"
                + "vm_store_code, \n"
                + "def_pbdate, \n"
                + "aps_pbdate, \n"
                + "aps_pedate \n"
                + "from bs_aps_wp_sched_hd \n";
        return sql;
    }

    /*
     *  物料主档
     */
    public String getMtrlSql(){
        // is_valid is only selected, so invalid materials are returned too.
        String sql = "select \n"
                + "org_code, \n"
                + "mtrl_code, \n"
                + "mtrl_name, \n"
                + "mtrl_desc, \n"
                + "erp_mtrl_code, \n"
                + "mtype_code, \n"
                + "mtrl_spcl, \n"
                + "mtrl_ptype, \n"
                + "phase_code, \n"
                + "prod_model, \n"
                + "pack_qty, \n"
                + "min_sk_qty, \n"
                + "max_sk_qty, \n"
                + "mtrl_lev, \n"
                + "mg_type, \n"
                + "is_use_sku, \n"
                + "munit, \n"
                + "pkg_cap, \n"
                + "is_msd, \n"
                + "is_led, \n"
                + "sl_code, \n"
                + "is_mtrl_crs, \n"
                + "is_bomver_ctrl, \n"
                + "nctl_ld, \n"
                + "std_warn_fpy, \n"
                + "std_warn_fr, \n"
                + "is_lb_mp, \n"
                + "is_ld_qc, \n"
                + "store_code, \n"
                + "domain_type, \n"
                + "is_sample_qc, \n"
                + "prewk_type_code, \n"
                + "is_valid \n"
                + "from bs_mtrl \n" ;
        return sql;
    }

    /*
     *  工单排投措施表
     */
    public String getMoSmt(){
        // joined_mult is returned as stored. No arithmetic is done on it here.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "bom_side, \n"
                + "joined_board, \n"
                + "joined_type, \n"
                + "joined_mult, \n"
                + "t_qty_type, \n"
                + "twoway_whole_type, \n"
                + "lbstat_type \n"
                + "from bs_mo_smt \n" ;
        return sql;
    }

    /*
     *  CAD坐标点
     */
    public String getCadPointSql(){
        // x_point, y_point and r_point are read raw, with no unit conversion or rounding in the
        // SQL.
        String sql = "select \n"
                + "org_code, \n"
                + "prod_code, \n"
                + "point_loc, \n"
                + "side_flag, \n"
                + "x_point, \n"
                + "y_point, \n"
                + "r_point \n"
                + "from bs_cad_point \n";
        return sql;
    }

    /**
     *  生产工单工序信息
     */
    public String getMoTpSql(){
        // Only five columns are read. tpstru_info is returned as stored, with no parsing here.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "tp_code, \n"
                + "tp_name, \n"
                + "tpstru_info \n"
                + "from bs_mo_tp \n";
        return sql;
    }

    /**
     *  工单物料设置单身
     */
    public String getMoMtrlloc(){
        // mtrlloc_id comes first, as the other id columns do in their selects. top_dosage,
        // bot_dosage and prod_dosage are read side by side with dosage, and none is derived from
        // another here.
        String sql = "select \n"
                + "mtrlloc_id, \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "wp_code, \n"
                + "pl_code, \n"
                + "dev_code, \n"
                + "sub_code, \n"
                + "pos_code, \n"
                + "mtrl_code, \n"
                + "is_main, \n"
                + "main_code, \n"
                + "dosage, \n"
                + "point_str, \n"
                + "sku_code, \n"
                + "pos_type, \n"
                + "fed_desc, \n"
                + "top_dosage, \n"
                + "bot_dosage, \n"
                + "fbl_cmp, \n"
                + "nctl_ld, \n"
                + "verb_code, \n"
                + "pole_value, \n"
                + "track_num, \n"
                + "is_mixed, \n"
                + "locgrp_flag, \n"
                + "prod_dosage \n"
                + "from bs_mo_mtrlloc \n";
        return sql;
    }


    /*
     *  生产工单RMA信息
     */
    public String getMoRma(){
        // Only the link columns are read, so one order can yield several rma_code rows.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "rma_code \n"
                + "from bs_mo_rma \n";
        return sql;
    }

    /*
     *  生产工单标签设定
     */
    public String getMoLbStdacc(){
        // bs_mo_lb_stdacc_id leads the list. The other columns follow the same order as in the
        // table comment above.
        String sql = "select \n"
                + "bs_mo_lb_stdacc_id, \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "mo_tpwp_id, \n"
                + "sub_lbtype_code, \n"
                + "sub_lbrule_code, \n"
                + "olbrule_code, \n"
                + "lb_cnt, \n"
                + "label_temp_code, \n"
                + "is_chk_ootime, \n"
                + "is_inside_lb, \n"
                + "is_chk_tfcmp, \n"
                + "cust_code, \n"
                + "mtrl_code \n"
                + "from bs_mo_lb_stdacc \n";
        return sql;
    }

    /*
     *  工单作业
     */
    public String getMasMoJob(){
        // real_stime and real_etime are selected as stored. No duration is computed here.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_job_code, \n"
                + "mo_code, \n"
                + "mo_job_type, \n"
                + "mo_job_stat, \n"
                + "job_audit_stat, \n"
                + "real_stime, \n"
                + "real_etime, \n"
                + "audit_by, \n"
                + "audit_date \n"
                + "from mas_mo_job \n";
        return sql;
    }

    /*
     *  排程单
     */
    public String getWplanSql(){
        // wplan_code_par, wplan_code_src and wplan_code_org are all read. Any parent or source
        // chain has to be followed by whoever uses the rows.
        String sql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "erp_mo, \n"
                + "mo_type, \n"
                + "prod_code, \n"
                + "cust_code, \n"
                + "p_qty, \n"
                + "pbdate, \n"
                + "pedate, \n"
                + "bom_ver, \n"
                + "phase_code, \n"
                + "wplan_stat, \n"
                + "pt_code, \n"
                + "is_outs, \n"
                + "sup_code, \n"
                + "delivery_date, \n"
                + "is_bonded, \n"
                + "first_bom_side, \n"
                + "prod_sku_code, \n"
                + "prod_lotno, \n"
                + "mtrl_lotno, \n"
                + "is_vm_wplan, \n"
                + "vm_wplan_code, \n"
                + "wplan_code_par, \n"
                + "wplan_code_src, \n"
                + "wplan_code_org, \n"
                + "wplan_src_type \n"
                + "from bs_wplan \n";
        return sql;
    }

    /*
     *  排程单MP物料
     */
    public String getWplanMnMtrlSql(){
        // nn_qty, tn_qty and their _s counterparts are read unchanged. No sum or difference is
        // taken in the SQL.
        String sql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "seq, \n"
                + "bom_side, \n"
                + "mtrl_code, \n"
                + "dosage, \n"
                + "nn_qty, \n"
                + "tn_qty, \n"
                + "nn_qty_s, \n"
                + "tn_qty_s, \n"
                + "is_main, \n"
                + "main_code, \n"
                + "point_str, \n"
                + "third_rwn \n"
                + "from bs_wplan_mn_mtrl \n"; 
        return sql;
    }

    /*
     *  排程单物料设置子档
     */
    public String getWplanMnMtrlOptsSql(){
        // sub_seq sits under seq, so option rows nest beneath the plan material rows.
        String sql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "seq, \n"
                + "sub_seq, \n"
                + "mtrl_code, \n"
                + "lotno, \n"
                + "sku_code, \n"
                + "sku_grp_code, \n"
                + "sup_code, \n"
                + "sku_mn_qty, \n"
                + "force_fp \n"
                + "from bs_wplan_mn_mtrl_opts \n";
        return sql;
    }

    /*
     *  委外厂商工单
     */
    public String getMasWpOut(){
        // wp_out_qty, ship_qty, return_qty and rcv_qty are read separately. No balance between
        // them is computed here.
        String sql = "select \n"
                + "org_code, \n"
                + "wp_out_code, \n"
                + "mo_job_dt_code, \n"
                + "sup_code, \n"
                + "dept_code, \n"
                + "wp_out_type, \n"
                + "plan_start_date, \n"
                + "out_status, \n"
                + "wp_out_stat, \n"
                + "mas_audit_stat, \n"
                + "mo_code, \n"
                + "wp_code, \n"
                + "mo_tpwp_id, \n"
                + "wc_code, \n"
                + "wp_out_qty, \n"
                + "ship_qty, \n"
                + "return_qty, \n"
                + "rcv_qty, \n"
                + "next_wp_out_code, \n"
                + "wp_out_source, \n"
                + "audit_by, \n"
                + "audit_date, \n"
                + "close_by, \n"
                + "close_date \n"
                + "from mas_wp_out \n";
        return sql;
    }

    /**
     * This select on bs_mo_fst has no descriptive comment. It follows the same pattern as the
     * rest: a fixed column list, no filter, and a trailing newline.
     */
    public String getMoFst() {
        String sql = "select \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "ref_code, \n"
            + "pspl_fst_pqty, \n"
            + "pspl_fst_rate, \n"
            + "pspl_fst_times \n"
            + "from bs_mo_fst \n";
        return sql;
    }

    /**
     * is_main_mmd and main_mmd_code are read together, as is_main and main_code are in the
     * material selects.
     */
    public String getMoMnMtool() {
        String sql = "select \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "seq, \n"
            + "wp_code, \n"
            + "mmd_code, \n"
            + "is_main_mmd, \n"
            + "main_mmd_code, \n"
            + "dosage \n"
            + "from bs_mo_mn_mtool \n";
        return sql;
    }

    /**
     * std_pnum is selected as stored, with no total across posts.
     */
    public String getMoMnPost() {
        String sql = "select \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "seq, \n"
            + "wp_code, \n"
            + "ps_code, \n"
            + "gop_code, \n"
            + "std_pnum \n"
            + "from bs_mo_mn_post \n";
        return sql;
    }

    /**
     * This is the widest select in the class. Its column order determines the order of fields in
     * each returned row, so anything reading by position depends on it.
     */
    public String getMoTpWpSql() {
        String sql = "select \n"
            + "mo_tpwp_id, \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "tp_code, \n"
            + "tp_seq, \n"
            + "wp_code, \n"
            + "seq, \n"
            + "is_clct_wp, \n"
            + "is_ngdeal_wp, \n"
            + "is_bat_exec, \n"
            + "is_rex_bat, \n"
            + "is_tf_lb, \n"
            + "is_bat_qc, \n"
            + "cl_lev_type, \n"
            + "lbwp_dpart_type, \n"
            + "is_retest, \n"
            + "is_rnd_wp_type, \n"
            + "rnd_wp_type, \n"
            + "rnd_wp_nu, \n"
            + "rnd_wp_de, \n"
            + "rnd_ctl_type, \n"
            + "is_auto_rp, \n"
            + "is_auto_scrap, \n"
            + "rp_scrap_times, \n"
            + "bat_qc_rnd_type, \n"
            + "wrule_code, \n"
            + "rework_tp_code, \n"
            + "par_wp_grp, \n"
            + "par_wp_grp_type, \n"
            + "lbcre_type, \n"
            + "new_lbtype_code, \n"
            + "lb_stdqty, \n"
            + "lbrule_code, \n"
            + "olbrule_code, \n"
            + "label_temp_code, \n"
            + "is_pspl_fst, \n"
            + "wp_work_type \n"
            + "from bs_mo_tpwp \n";
        return sql;
    }

}
