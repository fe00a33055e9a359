/*
 * Defines the view vi_pcb_wp, which lists work processes from bs_wp with their PCB settings from
 * bs_wp_pcb, their phase name and type, and their organization name. The constructor passes the
 * view name and label to View, then sets the select text through setBody.
 */
package com.renvevex.ims.pcb.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViPcbWpView extends View {

    public ViPcbWpView() {
        super("vi_pcb_wp", "PCB类工序视图");

        // bs_wp_pcb is left joined, so a process with no PCB settings still appears, with those
        // columns null. bs_phase and ims_org are inner joined, so a process whose phase or
        // organization is missing is excluded. Unlike vi_pcb_file_wp, which uses bs_wp_pcb.*, this
        // view lists each PCB column by name, so a new bs_wp_pcb column shows up here only if it
        // is added to this list.
        String sql = "select bs_wp.global_id,bs_wp.org_code,bs_wp.wp_code,bs_wp.wp_name,\n" +
                "bs_wp.phase_code,bs_wp.is_ngdeal_wp,bs_wp.is_clct_wp,bs_wp.lbtype_code,bs_wp.is_tf_lb,\n" +
                "bs_wp.new_lbtype_code,bs_wp.is_bat_qc,bs_wp.cl_lev_type,bs_wp.lbwp_dpart_type,\n" +
                "bs_wp.is_pspl_fst,bs_wp.is_valid,bs_wp.remark,bs_wp.wp_work_type,bs_wp.created_by,\n" +
                "bs_wp.created_date,bs_wp.updated_by,bs_wp.updated_date,bs_wp.lbtf_type,bs_wp.ctn_ng_qty,\n" +
                "bs_wp.erp_wp_code,bs_wp.data_trans_type,\n" +
                "bs_wp_pcb.standard_hour,bs_wp_pcb.rework_qty,bs_wp_pcb.norm_yield,bs_wp_pcb.ps_code,bs_wp_pcb.file_wp_code,\n" +
                "bs_wp_pcb.gop_code,bs_wp_pcb.pt_code,bs_wp_pcb.wp_property,bs_wp_pcb.stack_type,\n" +
                "bs_wp_pcb.cycle_opport,bs_wp_pcb.mold_type,bs_wp_pcb.balance_unit,bs_wp_pcb.drill_opport,\n" +
                "bs_wp_pcb.gk_opport,bs_wp_pcb.flat_opport,bs_wp_pcb.pp_opport,bs_wp_pcb.plate_opport,\n" +
                "bs_wp_pcb.mf_date_opport,bs_wp_pcb.mixture_pattern,bs_wp_pcb.wp_flow_pattern,bs_wp_pcb.capacity_type,\n" +
                "bs_wp_pcb.pnl_qty,bs_wp_pcb.square_m,bs_wp_pcb.notify_opport,bs_wp_pcb.is_sched,bs_wp_pcb.first_create_way,\n" +
                "bs_wp_pcb.first_type,bs_wp_pcb.first_lb_count,bs_wp_pcb.is_in_wp,bs_wp_pcb.is_out_wp,\n" +
                "bs_wp_pcb.is_pcb_last,bs_wp_pcb.is_pcb_fqc,bs_wp_pcb.fqc_create_way,bs_wp_pcb.is_pcb_ol,\n" +
                "bs_wp_pcb.ol_hz,bs_wp_pcb.week_day,bs_wp_pcb.ol_time,bs_wp_pcb.yield_dim,bs_wp_pcb.is_mtrl_up,\n" +
                "bs_wp_pcb.is_mtool_up,bs_wp_pcb.is_in_stock,bs_wp_pcb.component_type,bs_wp_pcb.allow_exec_action,\n" +
                "bs_wp_pcb.is_laser,bs_wp_pcb.dev_buffer_hour,bs_wp_pcb.prod_buffer_hour,bs_wp_pcb.emp_log_machine,\n" +
                "bs_wp_pcb.lbwp_max_dpart,bs_wp_pcb.lbwp_min_dpart,bs_wp_pcb.is_wp_step,\n" +
                "bs_phase.phase_name,bs_phase.phase_type,ims_org.org_name from bs_wp  \n" +
                "left join bs_wp_pcb on bs_wp.org_code=bs_wp_pcb.org_code and bs_wp.wp_code =bs_wp_pcb.wp_code\n" +
                "inner join bs_phase on bs_wp.org_code = bs_phase.org_code and bs_wp.phase_code = bs_phase.phase_code\n" +
                "inner join ims_org on ims_org.org_code=bs_wp.org_code \n";
        setBody(sql);
    }
}
