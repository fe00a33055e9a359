/*
 * Serves a barcode traceability screen built from a generic master query over barcode processing
 * records (mes_mo_lbwp), a set of detail sub-models filtered by organisation and barcode, and
 * several POST endpoints that run hand-built SQL through masterDaoHelper. beforeSelect restricts
 * the master query to the allowed organisations by injecting org_power_list before the select
 * runs. bsGetOtherTable re-queries most detail tabs either by barcode (tab 0) or by one processing
 * record (tab 1). setLbIsRc hands rows to BsRcService one organisation-and-order group at a time.
 * bsGetTree walks barcode transfer links in both directions, adds accumulated barcodes and sorts
 * the result; that walk shares visited sets and one mutable parameter row across mutually
 * recursive calls, so the order in which lb_code is rewritten and restored matters.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsMesAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mes/mesBlRetrospectQuery", supportAtt = true)
public class MesBlRetrospectQueryModel extends MasterDataModel {

    /**
     * Executes every hand-written select in this class, each time with the SQL text and the Params
     * or DataRow whose entries fill its :name placeholders.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Does the per-group work for setLbIsRc; an exception from it marks every row of that group as
     * failed.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Registers the master query and the detail sub-models in a single pass. Most sub-model
     * queries filter on :org_code, :mo_code and :lb_code, directly or through a joined processing
     * record. The tp-attr, QC-checklist and lack queries use only :org_code and :lb_code.
     */
    public MesBlRetrospectQueryModel() {
        // The base select below reads mes_mo_lbwp as alias m. Its mould-tool and post-loading
        // EXISTS blocks keep a record only if it was created on the same order, process and work
        // unit inside the attachment window. created_date must be at or after rel_date
        // (pstld_date) and, when un_rel_date (ptud_date) is set, at or before it. Example: a tool
        // released at 09:00 and unreleased at 11:00 matches a record created at 10:00 but not one
        // created at 11:30. With no unrelease time, any later record matches.
        this.setModelCode("mes_bl_retrospect_query");
        // Phase rule: a record is kept when its order's phase type is not 5, or is 5 with
        // lb_work_type 2 in mes_mo_lbwp_mas. With no bs_phase match both tests compare null and
        // the row drops out. :org_power_list is filled in beforeSelect. Each $@ … # block wraps
        // one $[column = name] condition on a request field (acclb_code, mmd_code, em_code,
        // mtrl_code, lpn, sup_code, dc, lotno). The five trace-material blocks also require the
        // traced LPN to exist in bs_lpn_stock.
        this.setTableName("mes_mo_lbwp");
        //语句
        this.setBaseSelectSql("select m.global_id,m.lbwp_id,m.org_code,m.mo_code,m.lb_code,m.lb_qty,m.lb_sku_code,m.lbtype_code,m.lb_grp,m.tmp_lb_grp," +
                "m.mo_tpwp_id,m.wp_code,m.dev_code,m.wu_code,m.lbwp_pbdate,m.lbwp_pedate,m.wp_rs,m.ng_judge_type,m.next_mo_tpwp_id," +
                "m.is_tf_lb,m.new_lbtype_code,m.new_lb_code,m.src_lb_code,m.src_mo_code,m.src_lb_type,m.is_split_lb,m.wp_rp_qty,m.wp_mj_qty," +
                "m.wp_sp_qty,m.wp_rw_qty,m.cur_wvalue,m.wp_flow_stat,m.retest_stat,m.is_wp_cmp,m.bat_lbwp_id,m.et_side,m.track_num," +
                "m.sd_cl_user,m.sd_cl_date,m.pallet_code,m.rework_tp_code,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,wp.wp_name,bp.phase_type,\n" +
                """
                        pl.pl_code ,pl.pl_name ,mtrl.mtrl_code prod_code,mtrl.mtrl_name prod_name,mtrl.mtrl_desc prod_desc,cust.cust_code,cust.cust_name ,
                        r.org_name ,vcn.created_name,vun.updated_name
                        from mes_mo_lbwp m\s
                        left join mes_mo_lbwp_mas mm on m.lbwp_id =mm.lbwp_id
                        left join bs_mo_sched sched on sched.org_code =m.org_code and sched.mo_code =m.mo_code\s
                        left join bs_pl pl on pl.org_code =sched .org_code and pl.pl_code =sched.pl_code\s
                        left join bs_mo mo on mo.org_code= m.org_code and mo.mo_code =m.mo_code\s
                        left join bs_phase bp on bp.org_code = mo.org_code and bp.phase_code = mo.phase_code\s
                        left join bs_mtrl mtrl on mtrl.org_code =mo.org_code and mtrl.mtrl_code =mo.prod_code\s
                        left join bs_cust cust on cust.cust_code =mo.cust_code\s
                        left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code\s
                        $@inner join mes_mo_lbwp_acclb alb on alb.lbwp_id =m.lbwp_id $[alb.acclb_code =acclb_code]#\s
                        left join ims_org r on r.org_code =m.org_code\s
                        left join vi_created_name vcn on vcn.user_code = m.created_by\s
                        left join vi_updated_name vun on vun.user_code = m.updated_by
                        where 1=1\s
                         and ((bp.phase_type = 5 and mm.lb_work_type =2)or bp.phase_type <> 5) and m.org_code in (:org_power_list)\s
                        $@and exists (select 1 from mes_mo_eam mld\s
                        inner join bs_mtool mt on mt.org_code =mld.org_code and mt.mtool_code =mld.eam_code and mld.eam_src =2\s
                        where mld.org_code=m.org_code and mld.mo_code =m.mo_code and mld.wp_code =m.wp_code\s
                        and m.wu_code =mld.wu_code\s
                        and m.created_date >=mld.rel_date\s
                        and 1 = (case when mld.un_rel_date is not null and m.created_date <=mld.un_rel_date then 1
                        when  mld.un_rel_date is null then 1 else 0 end)
                        $[mt.mmd_code=mmd_code])#
                        $@and exists (select 1 from mes_mo_post_ld pld\s
                        where pld.org_code=m.org_code and pld.mo_code =m.mo_code and pld.wp_code =m.wp_code\s
                        and m.wu_code =pld.wu_code\s
                        and m.created_date >= pld.pstld_date\s
                        and 1= case when pld.ptud_date is not null and m.created_date <=pld.ptud_date then 1 when pld.ptud_date is null then 1 else 0 end
                        $[pld.pstld_user =em_code])#
                        $@and exists (select 1 from mes_mo_trace_mtrl tmt where tmt.org_code =m.org_code and tmt.mo_code =m.mo_code and tmt.lb_code =m.lb_code\s
                        $[tmt.mtrl_code =mtrl_code]\s
                        and  exists (select 1 from bs_lpn_stock stock\s
                        where stock.lpn_id =tmt.lpn_id))#

                        $@and exists (select 1 from mes_mo_trace_mtrl tmt where tmt.org_code =m.org_code and tmt.mo_code =m.mo_code and tmt.lb_code =m.lb_code\s
                        $[tmt.lpn =lpn]\s
                        and  exists (select 1 from bs_lpn_stock stock\s
                        where stock.lpn_id =tmt.lpn_id))#

                        $@and exists (select 1 from mes_mo_trace_mtrl tmt where tmt.org_code =m.org_code and tmt.mo_code =m.mo_code and tmt.lb_code =m.lb_code\s
                        and  exists (select 1 from bs_lpn_stock stock\s
                        where stock.lpn_id =tmt.lpn_id $[stock.sup_code =sup_code]))#

                        $@and exists (select 1 from mes_mo_trace_mtrl tmt where tmt.org_code =m.org_code and tmt.mo_code =m.mo_code and tmt.lb_code =m.lb_code\s
                        and  exists (select 1 from bs_lpn_stock stock\s
                        where stock.lpn_id =tmt.lpn_id $[stock.dc =dc]))#

                        $@and exists (select 1 from mes_mo_trace_mtrl tmt where tmt.org_code =m.org_code and tmt.mo_code =m.mo_code and tmt.lb_code =m.lb_code\s
                        and  exists (select 1 from bs_lpn_stock stock\s
                        where stock.lpn_id =tmt.lpn_id $[stock.lotno=lotno]))#
                        """
        );

        //小销售条码
        SubDataModel mesMoLbModel = new SubDataModel("mes_mo_lb");
        // Barcode header sub-model. Its where clause starts with 1=2, so this query matches no
        // rows. Rows with the same columns (parent_lb_code taken from mes_mo_tflb.new_lb_code,
        // is_main_lb_code 'y') are built by treeRecurrenceRight for the getTree endpoint.
        mesMoLbModel.setBaseSelectSql("select m.*,\n" +
                "tflb.new_lb_code parent_lb_code,\n" +
                "N'y' is_main_lb_code,\n" +
                "lbtype.lbtype_name \n" +
                "from mes_mo_lb m\n" +
                "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =m.lbtype_code \n" +
                "left join mes_mo_tflb tflb on tflb.org_code =m.org_code and tflb.mo_code =m.mo_code and tflb.lb_code =m.lb_code \n" +
                "where 1=2 and m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n"
        );
        this.add(mesMoLbModel);

        //条码加工
        SubDataModel mesMoLbwpModel = new SubDataModel("mes_mo_lbwp");
        // Processing history of one barcode, with names and the mes_mo_lbwp_mas quantities. Unlike
        // the master query, a type-5 phase admits lb_work_type 1 as well as 2. mes_is_lbcl is 'y'
        // only when a mes_mo_lbcl_dt row exists for the record and its updated_by is set,
        // otherwise 'n'. wp_name comes through bs_mo_tpwp rather than from m.wp_code.
        mesMoLbwpModel.setBaseSelectSql("select m.global_id,m.lbwp_id,m.org_code,m.mo_code,m.lb_code,m.lb_qty,m.lb_sku_code,m.lbtype_code,m.lb_grp,m.tmp_lb_grp," +
                "m.mo_tpwp_id,m.wp_code,m.dev_code,m.wu_code,m.lbwp_pbdate,m.lbwp_pedate,m.wp_rs,m.ng_judge_type,m.next_mo_tpwp_id," +
                "m.is_tf_lb,m.new_lbtype_code,m.new_lb_code,m.src_lb_code,m.src_mo_code,m.src_lb_type,m.is_split_lb,m.wp_rp_qty,m.wp_mj_qty," +
                "m.wp_sp_qty,m.wp_rw_qty,m.cur_wvalue,m.wp_flow_stat,m.retest_stat,m.is_wp_cmp,m.bat_lbwp_id,m.et_side,m.track_num," +
                "m.sd_cl_user,m.sd_cl_date,m.pallet_code,m.rework_tp_code,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,wp.wp_name,wu.wu_name ,dev.dev_name ,\n" +
                "pl.pl_code ,pl.pl_name ,mtrl.mtrl_code prod_code,mtrl.mtrl_name prod_name,mtrl.mtrl_desc prod_desc,cust.cust_code,cust.cust_name ,\n" +
                "mm.lb_work_type,mm.lbwp_pass_qty,mm.lbwp_iw_qty,mm.lbwp_pw_qty,mm.lbwp_qc_qty,mm.lbwp_bad_qty,mm.lack_qty,mm.heat_code,mm.heat_lotno, \n" +
                "mm.mo_job_dt_code,mm.heat_flow_code,mm.check_stat,mm.cl_code,mm.qctp_code,mm.rp_code,mm.out_cfm_code,mm.wc_code,wc.wc_name,mm.team_code,tm.team_name, \n" +
                "r.org_name ,vcn.created_name,vun.updated_name,\n" +
                "(case when cd.updated_by is null then 'n' else 'y' end) mes_is_lbcl,cu.user_code mes_lbcl_user_code,cu.user_name mes_lbcl_user_name,nwp.wp_code next_wp_code,nwp.wp_name bs_next_wp_name\n" +
                "from mes_mo_lbwp m \n" +
                "left join mes_mo_lbwp_mas mm on m.lbwp_id =mm.lbwp_id \n" +
                "left join bs_wc wc on wc.wc_code=mm.wc_code and wc.org_code=m.org_code\n" +
                "left join bs_team tm on tm.org_code=m.org_code and tm.team_code=mm.team_code\n" +
                "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
                "left join bs_mo mo on mo.org_code= m.org_code and mo.mo_code =m.mo_code \n" +
                " left join bs_phase bp on mo.org_code = bp.org_code and mo.phase_code = bp.phase_code \n" +
                "left join bs_mtrl mtrl on mtrl.org_code =mo.org_code and mtrl.mtrl_code =mo.prod_code \n" +
                "left join bs_cust cust on cust.cust_code =mo.cust_code \n" +
                "left join bs_mo_tpwp tpwp on tpwp.mo_tpwp_id =m.mo_tpwp_id \n" +
                "left join bs_wp wp on wp.org_code =tpwp.org_code and wp.wp_code =tpwp.wp_code \n" +
                "left join bs_wp nwp on nwp.org_code =m.org_code and nwp.wp_code =m.next_wp_code \n" +
                "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
                "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
                "left join mes_mo_lbcl_dt cd on cd.lbwp_id =m.lbwp_id \n" +
                "left join ims_user cu on cu.user_code =cd.created_by \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.org_code =:org_code and m.mo_code=:mo_code and m.lb_code =:lb_code\n" +
                " and ((bp.phase_type = 5 and mm.lb_work_type in (1,2)) or bp.phase_type <> 5) "
        );
        // Newest processing step first, the same direction beforeSelect applies to the master grid
        // when no order is given.
        mesMoLbwpModel.setOrderBy("created_date desc");
        this.add(mesMoLbwpModel);

        //领料
        SubDataModel mesMoEamModel = new SubDataModel("mes_mo_eam");
        // Tools of the order with eam_src 2, kept only when mes_lbwp_mtool links that moeam_inc to
        // this barcode. mtool_code is an alias of eam_code, and the production line is taken from
        // the order schedule rather than from the tool row.
        mesMoEamModel.setBaseSelectSql("select m.global_id,m.moeam_inc,m.org_code,m.mo_code,m.eam_code mtool_code,\n" +
                        "m.eam_src,m.is_tail_cmp,m.last_msg_date,m.tf_code,m.is_rel_mo,m.rel_by,\n" +
                        "m.rel_date,m.un_rel_by,m.un_rel_date,m.this_used_times,m.tot_used_times,\n" +
                        "m.uk_used_times,m.first_panel_qty,m.last_panel_qty,m.wp_code,m.wu_code,\n" +
                        "m.rel_dev_code,m.eam_is_main,m.eam_main_code,m.is_set_zero,m.set_zero_rqdate,\n" +
                        "m.iot_flag_stat,m.mes_usemo_date,m.remark,m.created_by,m.created_date,m.updated_by,\n" +
                        "m.updated_date,mt.mtool_name,md.mmd_type,\n" +
                        "wp.wp_name,wu.wu_name ,\n" +
                        "pl.pl_code ,pl.pl_name ,\n" +
                        "r.org_name ,vcn.created_name,vun.updated_name\n" +
                        "from mes_mo_eam m \n" +
                        "left join bs_mo_sched sched on sched.org_code =m.org_code and sched.mo_code =m.mo_code \n" +
                        "left join bs_pl pl on pl.org_code =sched.org_code and pl.pl_code =sched.pl_code \n" +
                        "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                        "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
                        "left join ims_org r on r.org_code =m.org_code \n" +
                        "left join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n" +
                        "left join bs_mtool_md md on md.mmd_code=mt.mmd_code and md.org_code=mt.org_code\n" +
                        "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                        "where m.org_code =:org_code and m.mo_code=:mo_code \n" +
                        "and m.eam_src =2 \n" +
                        "and exists (select 1 from mes_lbwp_mtool x\n" +
                        "where x.org_code=m.org_code and x.mo_code=m.mo_code and x.moeam_inc=m.moeam_inc \n" +
                        "and x.lb_code =:lb_code \n" +
                        ")\n"
        );
        // Oldest first; the other detail tabs below use the same ascending created_date order.
        mesMoEamModel.setOrderBy("created_date");
        this.add(mesMoEamModel);

        //上料
        SubDataModel mesMoPostLdModel = new SubDataModel("mes_mo_post_ld");
        // Post-loading records of the order that mes_lbwp_post links to this barcode through
        // post_ld_id, with employee, post, line, process and work unit names resolved by joins.
        mesMoPostLdModel.setBaseSelectSql("select m.*,emp.em_code ,emp.em_name ,emp.em_ename ,post.ps_name ,pl.pl_name, \n" +
                "wp.wp_name,wu.wu_name ,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_post_ld m\n" +
                "left join bs_emp emp on emp.em_code =m.pstld_user \n" +
                "left join bs_post post on post.org_code =m.org_code and post.ps_code =m.ps_code \n" +
                "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
                "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where 1=1 and m.org_code =:org_code and m.mo_code=:mo_code \n" +
                "and exists (select 1 from mes_lbwp_post x\n" +
                "where x.org_code=m.org_code and x.mo_code=m.mo_code and x.post_ld_id=m.post_ld_id \n" +
                "and x.lb_code =:lb_code \n" +
                ")\n"
        );
        mesMoPostLdModel.setOrderBy("created_date");
        this.add(mesMoPostLdModel);

        //追溯
        SubDataModel mesMoTraceMtrlModel = new SubDataModel("mes_mo_trace_mtrl");
        // Traced materials of the barcode. Each row is joined to its loading record
        // (mes_mo_mtrl_ld by ld_inc) and, through that record's lpn_id, to stock for lot, date
        // code, supplier and dates. Line, process, device, work unit and feeder are taken from the
        // loading record, not from the trace row.
        mesMoTraceMtrlModel.setBaseSelectSql("select m.mtrl_trace_id,mtrl.mtrl_code ,mtrl.mtrl_name ,mtrl.mtrl_desc ,m.lb_code,m.point_str,m.et_side,lpn.lotno,\n" +
                "pl.pl_code ,pl.pl_name ,wp.wp_code ,wp.wp_name ,dev.dev_code,dev.dev_name ,wu.wu_name ,spare.spare_name feeder_name,ur.user_name ld_name,\n" +
                "ld.ld_inc,ld.org_code,ld.mn_inc,ld.mo_code,ld.prod_code,ld.wu_code,ld.sub_code,ld.pos_code,\n" +
                "ld.pos_type,ld.mtrl_spcl,ld.dosage,ld.is_main,ld.main_code,ld.lpn_id,ld.lpn,ld.ld_stat,\n" +
                "ld.feeder_code,ld.ld_qty,ld.ld_by,ld.ld_date,ld.used_qty,ld.loss_qty,ld.remain_qty,ld.suck_qty,\n" +
                "ld.ud_by,ld.ud_date,ld.tf_code,ld.tf_m_stat,ld.tf_mod_qty,ld.mod_used_qty,ld.is_ld_qc,\n" +
                "ld.ld_qc_code,ld.ld_qc_qlty,ld.sku_code,ld.chkqty_stat,\n" +
                "sup.sup_code ,sup.sup_name  ,lpn.dc ,lpn.mf_date ,lpn.exp_date ,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name,m.created_date,m.updated_date \n" +
                "from mes_mo_trace_mtrl m\n" +
                "left join bs_mtrl mtrl on mtrl.org_code =m.org_code and mtrl.mtrl_code =m.mtrl_code \n" +
                "left join mes_mo_mtrl_ld ld on ld.ld_inc =m.ld_inc \n" +
                "left join bs_lpn_stock lpn on lpn.lpn_id =ld.lpn_id \n" +
                "left join bs_sup sup on sup.sup_code =lpn.sup_code \n" +
                "left join bs_pl pl on pl.org_code =ld.org_code and pl.pl_code =ld.pl_code \n" +
                "left join bs_mo mo on mo.org_code= m.org_code and mo.mo_code =m.mo_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_wp wp on wp.org_code =ld.org_code and wp.wp_code =ld.wp_code \n" +
                "left join bs_wu wu on wu.org_code =ld.org_code and wu.wu_code =ld.wu_code \n" +
                "left join bs_dev dev on dev.org_code =ld.org_code and dev.dev_code =ld.dev_code \n" +
                "left join bs_spare spare on spare.org_code =ld.org_code and spare.spare_code =ld.feeder_code \n" +
                "left join ims_user ur on ur.user_code =ld.ld_by \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code  \n"
        );
        mesMoTraceMtrlModel.setOrderBy("created_date");
        this.add(mesMoTraceMtrlModel);

        //转件
        SubDataModel mesMoLbwpTflbModel = new SubDataModel("mes_mo_lbwp_tflb");
        // Transfer records of the barcode. The inner join keeps only transfers that have a
        // processing record with the same mo_code, lb_code and bat_lbwp_id. Process, line and work
        // unit come from that record, and the old and new barcode types are resolved through two
        // separate bs_lbtype joins.
        mesMoLbwpTflbModel.setBaseSelectSql("select m.*,wp.wp_code ,wp.wp_name ,pl.pl_code ,pl.pl_name ,wu.wu_code ,wu.wu_name ,\n" +
                "lbtype.lbtype_name ,nlbtype.lbtype_name new_lbtype_name\n" +
                "from mes_mo_lbwp_tflb m\n" +
                "inner join mes_mo_lbwp lbwp on lbwp.mo_code = m.mo_code and lbwp.lb_code = m.lb_code and  lbwp.bat_lbwp_id = m.bat_lbwp_id \n" +
                "left join bs_lbtype lbtype on lbtype.org_code =lbwp.org_code and lbtype.lbtype_code =m.lbtype_code \n" +
                "left join bs_lbtype nlbtype on nlbtype.org_code =lbwp.org_code and nlbtype.lbtype_code =m.new_lbtype_code \n" +
                "left join bs_wp wp on wp.org_code =lbwp.org_code and wp.wp_code =lbwp.wp_code\n" +
                "left join bs_pl pl on pl.org_code =lbwp.org_code and pl.pl_code =lbwp.pl_code \n" +
                "left join bs_wu wu on wu.org_code =lbwp.org_code and wu.wu_code =lbwp.wu_code \n" +
                "where m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n"
        );
        mesMoLbwpTflbModel.setOrderBy("created_date");
        this.add(mesMoLbwpTflbModel);

        //累计条码
        SubDataModel mesMoLbwpAcclbModel = new SubDataModel("mes_mo_lbwp_acclb");
        // Accumulated barcodes recorded against the barcode's processing steps. The sub-barcode
        // type is found through bs_mo_lb_stdacc, and the step's process, line and work unit
        // through lbwp_id.
        mesMoLbwpAcclbModel.setBaseSelectSql("select m.*,wp.wp_code ,wp.wp_name ,pl.pl_code ,pl.pl_name ,wu.wu_code ,wu.wu_name ,\n" +
                "bl.sub_lbtype_code ,lbtype.lbtype_name sub_lbtype_name,\n" +
                "bm.mtrl_name,bm.mtrl_desc\n" +
                "from mes_mo_lbwp_acclb m\n" +
                "left join bs_mo_lb_stdacc bl on bl.bs_mo_lb_stdacc_id =m.bs_mo_lb_stdacc_id \n" +
                "left join bs_lbtype bl2 on bl2.org_code =m.org_code and bl2.lbtype_code =bl.sub_lbtype_code \n" +
                "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =bl.sub_lbtype_code \n" +
                "left join mes_mo_lbwp lbwp on lbwp.lbwp_id =m.lbwp_id \n" +
                "left join bs_wp wp on wp.org_code =lbwp.org_code and wp.wp_code =lbwp.wp_code\n" +
                "left join bs_pl pl on pl.org_code =lbwp.org_code and pl.pl_code =lbwp.pl_code \n" +
                "left join bs_wu wu on wu.org_code =lbwp.org_code and wu.wu_code =lbwp.wu_code \n" +
                "left join bs_mtrl bm on m.org_code =bm.org_code and m.mtrl_code =bm.mtrl_code \n" +
                "where m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n"
        );
        mesMoLbwpAcclbModel.setOrderBy("created_date");
        this.add(mesMoLbwpAcclbModel);

        //QC质量
        SubDataModel mesMoLbwpQcModel = new SubDataModel("mes_mo_lbwp_qc");
        // QC sample items. The barcode filter is on the joined processing record's lb_code, so an
        // item whose lbwp_id has no processing record fails the comparison and is excluded.
        mesMoLbwpQcModel.setBaseSelectSql("select m.global_id,m.lbwp_id,m.seq,m.mo_tpwp_id,m.spl_prj_code,\n" +
                "m.spl_item_rs,m.ng_item_code,m.spl_point_loc,m.spl_item_value,\n" +
                "m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n" +
                "m.org_code,lbwp.lb_code ,lbwp.mo_code ,lbwp.wp_rs,lbwp.lb_qty,lbwp.wp_sp_qty ,\n" +
                "wp.wp_code ,wp.wp_name , n.ng_item_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_qc m\n" +
                "left join mes_mo_lbwp lbwp on lbwp.lbwp_id = m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =lbwp.org_code and n.ng_item_code =m.ng_item_code\n" +
                "left join bs_wp wp on wp .org_code =lbwp.org_code and wp .wp_code =lbwp.wp_code \n" +
                "left join ims_org r on r.org_code =lbwp.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by \n" +
                "where m.org_code=:org_code and m.mo_code=:mo_code and lbwp.lb_code=:lb_code\n"
        );
        mesMoLbwpQcModel.setOrderBy("created_date");
        this.add(mesMoLbwpQcModel);

        //生产返修
        SubDataModel mesMoLbwpRcModel = new SubDataModel("mes_mo_lbwp_rp");
        // Repair records of the barcode. mes_rp_cmp_date, mes_rp_by and mes_rp_by_name come from
        // the repaired processing record. Handover dates and users come from mes_mo_rpho rows
        // whose bk_lbwp_id equals the repair's lbwp_id.
        mesMoLbwpRcModel.setBaseSelectSql("select m.global_id,m.lbwp_id,m.seq,m.mo_tpwp_id,m.ng_item_code,m.spl_point_loc,\n" +
                "m.spl_item_value,m.ng_cause,m.rp_meth_code,m.rp_tool_code,m.is_chg_part,\n" +
                "m.opart_mtrl_code,m.opart_code,m.oacclb_code,m.npart_mtrl_code,m.npart_code,\n" +
                "m.nacclb_code,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n" +
                "m.org_code,lbwp.lb_code ,lbwp.mo_code ,lbwp.wp_rs,lbwp.lb_qty,lbwp.wp_sp_qty ,\n" +
                "rpwp.wp_code mes_rp_wp_code,rpwp.wp_name mes_rp_wp_name, n.ng_item_name,\n" +
                "vm.rp_meth_name,vt.rp_tool_name,\n" +
                "om.mtrl_name mes_opart_mtrl_name,\n" +
                "om.mtrl_desc mes_opart_mtrl_desc,\n" +
                "nm.mtrl_name mes_npart_mtrl_name,\n" +
                "nm.mtrl_desc mes_npart_mtrl_desc,\n" +
                "rh.gv_date ,rh.gv_user ,rh.rpbk_date ,rh.rpbk_user,\n" +
                "gu.user_name mes_gv_user_name,\n" +
                "bu.user_name mes_bk_user_name,\n" +
                "lbwp.created_date mes_rp_cmp_date,\n" +
                "lbwp.created_by mes_rp_by,\n" +
                "vrn.created_name mes_rp_by_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_rp m\n" +
                "left join mes_mo_lbwp lbwp on lbwp.lbwp_id = m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =lbwp.org_code and n.ng_item_code =m.ng_item_code\n" +
                "left join bs_wp rpwp on rpwp .org_code =lbwp.org_code and rpwp .wp_code =lbwp.wp_code \n" +
                "left join vi_bs_rp_meth vm on vm.org_code=lbwp.org_code and vm.rp_meth_code=m.rp_meth_code\n" +
                "left join vi_bs_rp_tool vt on vt.org_code=lbwp.org_code and vt.rp_tool_code= m.rp_tool_code\n" +
                "left join bs_mtrl om on om.org_code =lbwp.org_code and om.mtrl_code =m.opart_mtrl_code \n" +
                "left join bs_mtrl nm on nm.org_code =lbwp.org_code and nm.mtrl_code =m.npart_mtrl_code\n" +
                "left join mes_mo_rpho rh on rh.bk_lbwp_id =m.lbwp_id \n" +
                "left join ims_user gu on gu.user_code =rh.gv_user\n" +
                "left join ims_user bu on bu.user_code =rh.rpbk_user\n" +
                "left join vi_created_name vrn on vrn.user_code = lbwp.created_by \n" +
                "left join ims_org r on r.org_code =lbwp.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.org_code=:org_code and m.mo_code=:mo_code and lbwp.lb_code=:lb_code\n"
        );
        mesMoLbwpRcModel.setOrderBy("created_date");
        this.add(mesMoLbwpRcModel);

        // Attachment sub-model: registered under its own name, but its table is set to
        // mes_mo_lbwp.
        SubDataModel mesMoLbwpModelSub = new SubDataModel("mes_mo_lbwp_sup");
        mesMoLbwpModelSub.setTableName("mes_mo_lbwp");
        // An attachment row is returned when its att_ref_id equals either the processing record's
        // global_id or its bat_lbwp_id. att_table_name is the same constant on every row.
        mesMoLbwpModelSub.setBaseSelectSql(
                "select a.*, 'ims_mes' att_table_name, wp.wp_code, wp.wp_name\n" +
                        "from  mes_mo_lbwp lbwp \n" +
                        "left join bs_wp wp on wp.org_code =lbwp.org_code and wp.wp_code =lbwp.wp_code \n" +
                        "inner join ims_mes_atts a on a.att_ref_id = lbwp.global_id or a.att_ref_id = lbwp.bat_lbwp_id \n" +
                        "where lbwp.org_code =:org_code and lbwp.mo_code =:mo_code and lbwp.lb_code =:lb_code\n"
        );
        mesMoLbwpModelSub.setOrderBy("created_date");
        mesMoLbwpModelSub.add(new ImsMesAttsDataModel());
        this.add(mesMoLbwpModelSub);

        //追溯
        SubDataModel mesMoLbTpAttrModel = new SubDataModel("mes_mo_lb_tp_attr");
        // Template attributes for the barcode. Unlike most tabs it filters on org_code and lb_code
        // only, so attributes stored under another order for the same barcode code are included.
        mesMoLbTpAttrModel.setBaseSelectSql("select mes_mo_lb_tp_attr.*, \n" +
                "bs_wp.wp_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from mes_mo_lb_tp_attr \n" +
                "left join bs_wp on bs_wp.org_code = mes_mo_lb_tp_attr.org_code and bs_wp.wp_code = mes_mo_lb_tp_attr.wp_code \n" +
                "left join ims_org on mes_mo_lb_tp_attr.org_code = ims_org.org_code \n" +
                "left join vi_created_name on mes_mo_lb_tp_attr.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on mes_mo_lb_tp_attr.updated_by=vi_updated_name.user_code \n" +
                "where mes_mo_lb_tp_attr.org_code =:org_code and mes_mo_lb_tp_attr.lb_code =:lb_code \n"
        );
        mesMoLbTpAttrModel.setOrderBy("created_date");
        this.add(mesMoLbTpAttrModel);

        // QC checklist sub-model; its table name is mas_mo_lbwp_qc while its select reads from a
        // CTE.
        SubDataModel masMoLbWpQcClModel = new SubDataModel("mas_mo_lbwp_qc_cl");
        masMoLbWpQcClModel.setTableName("mas_mo_lbwp_qc");
        // The inner select takes each processing sub-record of the barcode that has a cl_code.
        // Through coalesce it prefers the checklist and QC type from mas_mo_lbwp_qc when that
        // table has a row for the same lbwp_id. The inner joins then drop entries whose QC type or
        // checklist is absent in the organisation, and split quantities are attached per checklist
        // and record. Example: sub cl_code C1 with a mas_mo_lbwp_qc row carrying C2 yields C2.
        masMoLbWpQcClModel.setBaseSelectSql(" with tmp_mas_lb_qc as ( select t.qctp_code,qt.qctp_name ,qt.qcorder ,wp.wp_code,wp.wp_name, \n" +
                " c.* , \n" +
                " sp.lbwp_pass_qty ,sp.lbwp_iw_qty ,sp.lbwp_pw_qty ,sp.lbwp_qc_qty ,sp.lbwp_bad_qty , \n" +
                " sp.iw_lb_code ,sp.pw_lb_code ,sp.qc_lb_code \n" +
                " from ( \n" +
                "select s.lbwp_id ,s.wp_code,coalesce (q.cl_code,s.cl_code ) cl_code, \n" +
                " coalesce (q.qctp_code,s.qctp_code) qctp_code from \n" +
                " mes_mo_lbwp_sub s \n" +
                " left join mas_mo_lbwp_qc q on q.lbwp_id =s.lbwp_id \n" +
                " where s.cl_code is not null and s.lb_code =:lb_code  and s.org_code=:org_code \n" +
                ") t \n" +
                "join qc_qctp_type qt on qt.qctp_code =t.qctp_code\n" +
                "join qc_cl c on c.cl_code =t.cl_code and c.org_code =qt.org_code \n" +
                "left join mas_mo_lbwp_split sp on sp.cl_code=c.cl_code and sp.lbwp_id =t.lbwp_id \n" +
                "left join bs_wp wp on t.wp_code=wp.wp_code and wp.org_code =qt.org_code \n" +
                "where qt.org_code =:org_code \n" +
                "order by c.created_date ) \n" +
                "select wp_code,wp_name,qcorder,qctp_code,qctp_name,cl_code,sd_mqty,cl_stat,cl_rs,is_sts_qc, \n" +
                "is_mrb,is_audit,lbwp_pass_qty,lbwp_iw_qty,lbwp_pw_qty,lbwp_qc_qty,lbwp_bad_qty,iw_lb_code, \n" +
                "pw_lb_code,qc_lb_code \n" +
                "from tmp_mas_lb_qc where 1 = 1 \n");
        this.add(masMoLbWpQcClModel);

        SubDataModel masMoLbLackModel = new SubDataModel("mas_mo_lb_lack");
        // Shortage records for the barcode, with the process name, the shortage process name and
        // the shortage user's name; filtered on lb_code and org_code only.
        masMoLbLackModel.setBaseSelectSql("select lack.* ,wp.wp_name,wpp.wp_name lack_wp_name,us.user_name lack_user_name,uss.user_code sure_name,vcn.created_name,vun.updated_name\n" +
                "from mas_mo_lb_lack lack\n" +
                "left join bs_wp wp on lack.wp_code =wp.wp_code and lack.org_code =wp.org_code\n" +
                "left join bs_wp wpp on lack.lack_wp_code =wpp.wp_code and lack.org_code =wpp.org_code\n" +
                "left join ims_user us on lack.lack_user_code =us.user_code \n" +
                "left join ims_user uss on lack.sure_by =uss.user_code\n" +
                "left join vi_created_name vcn on vcn.user_code = lack.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = lack.updated_by\n" +
                "where lack.lb_code =:lb_code and lack.org_code =:org_code\n"
        );
        this.add(masMoLbLackModel);
    }

    /**
     * 查询前重写 主要解决 组织权限控制的问题
     *
     * @param selectParams selectParams
     * @param fixedParams  fixedParams
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Fills :org_power_list in the master query from authorityHelper for the select operation;
        // it is recomputed on every query.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // A caller-supplied order wins; only an empty one falls back to newest first.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("created_date desc");
        }
    }

    @ResponseBody
    @RequestMapping(value = "/setLbIsRc", method = RequestMethod.POST)
    public DataRow setLbIsRc(@RequestBody Params params) {
        // Receives the summary message and the three row counts returned to the caller.
        DataRow result = DataRowImpl.create();
        // data_table holds the rows to process; an empty table stops the call before any service
        // work.
        DataTable dataTable = (DataTable) params.getObject("data_table");
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        // 所有工单进行根据组织和工单进行分组
        Map<String, List<DataRowImpl>> map = dataTable.stream().collect(Collectors.groupingBy(e -> BsUtils.getKey(e, "org_code", "mo_code")));
        // map groups the rows with BsUtils.getKey over org_code and mo_code, so all rows of one
        // organisation and order reach the service together. Groups are visited in the map's key
        // order.
        Set<String> keySet = map.keySet();
        StringBuilder sBuilder = new StringBuilder();
        // 错误数量
        int errorCount = 0;
        // 失败的条码数
        int errorLbCount = 0;

        for (String key : keySet) {
            // Each group gets its own DataTable so the service sees one order's rows per call.
            DataTable dataTable1 = new DataTable();
            dataTable1.addRows(map.get(key));
            try {
                // The whole params object goes with each group, so any other request fields reach
                // every call unchanged.
                bsRcService.setLbIsRc(params, dataTable1);
            } catch (Exception ex) {
                // A failure is logged and counted but not rethrown, so the remaining groups still
                // run.
                logger.error(ex.getMessage(), ex);
                // Failure is counted per group: every row in it counts as failed. Example: 10 rows
                // in groups of 4, 4 and 2 with the second group failing gives errorLbCount 4 and 6
                // successes.
                errorLbCount += dataTable1.size();
                // 报错信息只返回3条
                if ((++errorCount) <= 3) {
                    // errorCount keeps rising past three, but only the first three messages reach
                    // sBuilder, separated by newlines; later failures are only logged.
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        // Both templates receive total, success and failure row counts. The error template is used
        // once any group failed and is followed by the collected messages.
        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorLbCount, errorLbCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorLbCount, errorLbCount)
                    + "\n" + sBuilder;
        }
        // The same counts are also returned as separate fields so the caller need not parse the
        // message.
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorLbCount);
        result.setInt("total_error_count", errorLbCount);
        return result;
    }

    /**
     * 查询其他页签的数据
     *
     * @param params tab：0按条码查询，1按条码加工记录查询
     * @return 各页签的查询结果
     */
    @ResponseBody
    @RequestMapping(value = "/bsGetOtherTable", method = RequestMethod.POST)
    public DataRow bsGetOtherTable(@RequestBody Params params) {
        // tab is required: 0 filters the queries by barcode, 1 by a single processing record
        // (lbwp_id).
        checkHelper.checkParams(params, new String[]{"tab"}, 3);
        // Each query result is stored under a key equal to the matching sub-model name.
        DataRow result = new DataRowImpl();

        //领料
        StringBuilder getMesMoEam = new StringBuilder(
                "select m.global_id,m.moeam_inc,m.org_code,m.mo_code,m.eam_code mtool_code,\n" +
                        "m.eam_src,m.is_tail_cmp,m.last_msg_date,m.tf_code,m.is_rel_mo,m.rel_by,\n" +
                        "m.rel_date,m.un_rel_by,m.un_rel_date,m.this_used_times,m.tot_used_times,\n" +
                        "m.uk_used_times,m.first_panel_qty,m.last_panel_qty,m.wp_code,m.wu_code,\n" +
                        "m.rel_dev_code,m.eam_is_main,m.eam_main_code,m.is_set_zero,m.set_zero_rqdate,\n" +
                        "m.iot_flag_stat,m.mes_usemo_date,m.remark,m.created_by,m.created_date,m.updated_by,\n" +
                        "m.updated_date,mt.mtool_name,md.mmd_type,\n" +
                        "wp.wp_name,wu.wu_name ,\n" +
                        "pl.pl_code ,pl.pl_name ,\n" +
                        "r.org_name ,vcn.created_name,vun.updated_name\n" +
                        "from mes_mo_eam m \n" +
                        "left join bs_mo_sched sched on sched.org_code =m.org_code and sched.mo_code =m.mo_code \n" +
                        "left join bs_pl pl on pl.org_code =sched.org_code and pl.pl_code =sched.pl_code \n" +
                        "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                        "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
                        "left join ims_org r on r.org_code =m.org_code \n" +
                        "left join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n" +
                        "left join bs_mtool_md md on md.mmd_code=mt.mmd_code and md.org_code=mt.org_code\n" +
                        "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                        "where m.org_code =:org_code and m.mo_code=:mo_code  \n" +
                        "and m.eam_src =2 \n" +
                        "and exists (select 1 from mes_lbwp_mtool x\n" +
                        "where x.org_code=m.org_code and x.mo_code=m.mo_code and x.moeam_inc=m.moeam_inc \n");
        // For tab 0 the mes_lbwp_mtool link is matched on lb_code, for tab 1 on lbwp_id. Any other
        // tab value appends nothing, leaving the link matched on organisation, order and moeam_inc
        // only.
        if (0 == params.getInt("tab")) {
            getMesMoEam.append("and x.lb_code =:lb_code \n");
        } else if (1 == params.getInt("tab")) {
            getMesMoEam.append("and x.lbwp_id =:lbwp_id \n");
        }
        // Closes the EXISTS subquery opened in the base text for every tab value, then orders
        // oldest first.
        getMesMoEam.append(")\norder by m.created_date ");

        //上料
        StringBuilder getMesMoPostLd = new StringBuilder(
                "select m.*,emp.em_code ,emp.em_name ,emp.em_ename ,post.ps_name ,pl.pl_name, \n" +
                        "wp.wp_name,wu.wu_name ,\n" +
                        "r.org_name ,vcn.created_name,vun.updated_name\n" +
                        "from mes_mo_post_ld m\n" +
                        "left join bs_emp emp on emp.em_code =m.pstld_user \n" +
                        "left join bs_post post on post.org_code =m.org_code and post.ps_code =m.ps_code \n" +
                        "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                        "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
                        "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n" +
                        "left join ims_org r on r.org_code =m.org_code \n" +
                        "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                        "where 1=1 and m.org_code =:org_code and m.mo_code=:mo_code \n" +
                        "and exists (select 1 from mes_lbwp_post x\n" +
                        "where x.org_code=m.org_code and x.mo_code=m.mo_code and x.post_ld_id=m.post_ld_id \n"
        );
        // Same tab switch as the tool query, applied to the mes_lbwp_post link.
        if (0 == params.getInt("tab")) {
            getMesMoPostLd.append("and x.lb_code =:lb_code \n");
        } else if (1 == params.getInt("tab")) {
            getMesMoPostLd.append("and x.lbwp_id =:lbwp_id \n");
        }
        getMesMoPostLd.append(")\norder by m.created_date ");

        //追溯
        StringBuilder getMesMoTraceMtrl = new StringBuilder(
                "select m.mtrl_trace_id,mtrl.mtrl_code ,mtrl.mtrl_name ,mtrl.mtrl_desc ,m.lb_code,m.point_str,m.et_side,lpn.lotno,\n" +
                        "pl.pl_code ,pl.pl_name ,wp.wp_code ,wp.wp_name ,dev.dev_code,dev.dev_name ,wu.wu_name ,spare.spare_name feeder_name,ur.user_name ld_name,\n" +
                        "ld.ld_inc,ld.org_code,ld.mn_inc,ld.mo_code,ld.prod_code,ld.wu_code,ld.sub_code,ld.pos_code,\n" +
                        "ld.pos_type,ld.mtrl_spcl,ld.dosage,ld.is_main,ld.main_code,ld.lpn_id,ld.lpn,ld.ld_stat,\n" +
                        "ld.feeder_code,ld.ld_qty,ld.ld_by,ld.ld_date,ld.used_qty,ld.loss_qty,ld.remain_qty,ld.suck_qty,\n" +
                        "ld.ud_by,ld.ud_date,ld.tf_code,ld.tf_m_stat,ld.tf_mod_qty,ld.mod_used_qty,ld.is_ld_qc,\n" +
                        "ld.ld_qc_code,ld.ld_qc_qlty,ld.sku_code,ld.chkqty_stat,\n" +
                        "sup.sup_code ,sup.sup_name  ,lpn.dc ,lpn.mf_date ,lpn.exp_date ,\n" +
                        "r.org_name ,vcn.created_name,vun.updated_name,m.created_date,m.updated_date\n" +
                        "from mes_mo_trace_mtrl m\n" +
                        "left join bs_mtrl mtrl on mtrl.org_code =m.org_code and mtrl.mtrl_code =m.mtrl_code \n" +
                        "left join mes_mo_mtrl_ld ld on ld.ld_inc =m.ld_inc \n" +
                        "left join bs_lpn_stock lpn on lpn.lpn_id =ld.lpn_id \n" +
                        "left join bs_sup sup on sup.sup_code =lpn.sup_code \n" +
                        "left join bs_pl pl on pl.org_code =ld.org_code and pl.pl_code =ld.pl_code \n" +
                        "left join bs_mo mo on mo.org_code= m.org_code and mo.mo_code =m.mo_code \n" +
                        "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                        "left join bs_wp wp on wp.org_code =ld.org_code and wp.wp_code =ld.wp_code \n" +
                        "left join bs_wu wu on wu.org_code =ld.org_code and wu.wu_code =ld.wu_code \n" +
                        "left join bs_dev dev on dev.org_code =ld.org_code and dev.dev_code =ld.dev_code \n" +
                        "left join bs_spare spare on spare.org_code =ld.org_code and spare.spare_code =ld.feeder_code \n" +
                        "left join ims_user ur on ur.user_code =ld.ld_by \n" +
                        "left join ims_org r on r.org_code =m.org_code \n" +
                        "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                        "where 1=1 \n"
        );
        // Tab 0 filters trace rows by organisation, order and barcode, as the sub-model does.
        if (0 == params.getInt("tab")) {
            getMesMoTraceMtrl.append("and m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code \n");
        } else if (1 == params.getInt("tab")) {
            // Trace rows carry no lbwp_id, so for tab 1 the processing record is loaded first; if
            // none is found an error is raised.
            DataRow mesMoLbwp = checkHelper.checkData("mes_mo_lbwp", params, 0);
            if (mesMoLbwp == null) {
                throw new SystemException(messageHelper.getAsFormat("common.zero.row.affected", "mes_mo_lbwp"));
            }
            // These values are written into params itself, so they are still present when the
            // later queries run; those queries do not reference them.
            params.setObject("wp_code", mesMoLbwp.getObject("wp_code"));
            params.setObject("wu_code", mesMoLbwp.getObject("wu_code"));
            // Tab 1 matches trace rows by the loading record's process and work unit and a trace
            // time within five minutes either side of the processing record's creation. No
            // organisation or order filter is added in this branch. Example: created 10:00:00
            // gives date1 09:55:00 and date2 10:05:00, both bounds inclusive.
            params.setObject("date1", DateTimeUtils.addMinutes(mesMoLbwp.getDate("created_date"), -5));
            params.setObject("date2", DateTimeUtils.addMinutes(mesMoLbwp.getDate("created_date"), 5));
            getMesMoTraceMtrl.append("and ld.wp_code=:wp_code and ld.wu_code =:wu_code\n" +
                    "and m.created_date >=:date1 and m.created_date <=:date2\n" +
                    " \n");
        }
        getMesMoTraceMtrl.append("order by m.created_date");

        //累计条码
        StringBuilder getMesMoLbwpAcclb = new StringBuilder(
                "select m.*,wp.wp_code ,wp.wp_name ,pl.pl_code ,pl.pl_name ,wu.wu_code ,wu.wu_name ,\n" +
                        "bl.sub_lbtype_code ,lbtype.lbtype_name sub_lbtype_name,\n" +
                        "bm.mtrl_name,bm.mtrl_desc\n" +
                        "from mes_mo_lbwp_acclb m\n" +
                        "left join bs_mo_lb_stdacc bl on bl.bs_mo_lb_stdacc_id =m.bs_mo_lb_stdacc_id \n" +
                        "left join bs_lbtype bl2 on bl2.org_code =m.org_code and bl2.lbtype_code =bl.sub_lbtype_code \n" +
                        "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =bl.sub_lbtype_code \n" +
                        "left join mes_mo_lbwp lbwp on lbwp.lbwp_id =m.lbwp_id \n" +
                        "left join bs_wp wp on wp.org_code =lbwp.org_code and wp.wp_code =lbwp.wp_code\n" +
                        "left join bs_pl pl on pl.org_code =lbwp.org_code and pl.pl_code =lbwp.pl_code \n" +
                        "left join bs_wu wu on wu.org_code =lbwp.org_code and wu.wu_code =lbwp.wu_code \n" +
                        "left join bs_mtrl bm on m.org_code =bm.org_code and m.mtrl_code =bm.mtrl_code \n" +
                        "where 1=1\n");
        // Accumulated barcodes: tab 0 filters by organisation, order and barcode, tab 1 by the
        // processing record they were recorded against.
        if (0 == params.getInt("tab")) {
            getMesMoLbwpAcclb.append("and m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n");
        } else if (1 == params.getInt("tab")) {
            getMesMoLbwpAcclb.append("and m.lbwp_id =:lbwp_id \n");
        }
        getMesMoLbwpAcclb.append("order by m.created_date\n");

        //QC
        StringBuilder getMesMoLbwpQc = new StringBuilder("select m.global_id,m.lbwp_id,m.seq,m.mo_tpwp_id,m.spl_prj_code,\n" +
                "m.spl_item_rs,m.ng_item_code,m.spl_point_loc,m.spl_item_value,\n" +
                "m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n" +
                "m.org_code,lbwp.lb_code ,lbwp.mo_code ,lbwp.wp_rs,lbwp.lb_qty,lbwp.wp_sp_qty ,\n" +
                "wp.wp_code ,wp.wp_name , n.ng_item_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_qc m\n" +
                "left join mes_mo_lbwp lbwp on lbwp.lbwp_id = m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =lbwp.org_code and n.ng_item_code =m.ng_item_code\n" +
                "left join bs_wp wp on wp .org_code =lbwp.org_code and wp .wp_code =lbwp.wp_code \n" +
                "left join ims_org r on r.org_code =lbwp.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by \n" +
                "where 1=1 \n");
        // QC items: tab 0 filters on the joined record's lb_code as the sub-model does; tab 1 on
        // the item's own lbwp_id.
        if (0 == params.getInt("tab")) {
            getMesMoLbwpQc.append("and m.org_code=:org_code and m.mo_code=:mo_code and lbwp.lb_code=:lb_code\n");
        } else if (1 == params.getInt("tab")) {
            getMesMoLbwpQc.append("and m.lbwp_id =:lbwp_id\n");
        }
        getMesMoLbwpQc.append("order by m.created_date\n");

        //生产返修
        StringBuilder getMesMoLbwpRp = new StringBuilder("select m.global_id,m.lbwp_id,m.seq,m.mo_tpwp_id,m.ng_item_code,m.spl_point_loc,\n" +
                "m.spl_item_value,m.ng_cause,m.rp_meth_code,m.rp_tool_code,m.is_chg_part,\n" +
                "m.opart_mtrl_code,m.opart_code,m.oacclb_code,m.npart_mtrl_code,m.npart_code,\n" +
                "m.nacclb_code,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n" +
                "m.org_code,lbwp.lb_code ,lbwp.mo_code ,lbwp.wp_rs,lbwp.lb_qty,lbwp.wp_sp_qty ,\n" +
                "rpwp.wp_code mes_rp_wp_code,rpwp.wp_name mes_rp_wp_name, n.ng_item_name,\n" +
                "vm.rp_meth_name,vt.rp_tool_name,\n" +
                "om.mtrl_name mes_opart_mtrl_name,\n" +
                "om.mtrl_desc mes_opart_mtrl_desc,\n" +
                "nm.mtrl_name mes_npart_mtrl_name,\n" +
                "nm.mtrl_desc mes_npart_mtrl_desc,\n" +
                "rh.gv_date ,rh.gv_user ,rh.rpbk_date ,rh.rpbk_user,\n" +
                "gu.user_name mes_gv_user_name,\n" +
                "bu.user_name mes_bk_user_name,\n" +
                "lbwp.created_date mes_rp_cmp_date,\n" +
                "lbwp.created_by mes_rp_by,\n" +
                "vrn.created_name mes_rp_by_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_rp m\n" +
                "left join mes_mo_lbwp lbwp on lbwp.lbwp_id = m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =lbwp.org_code and n.ng_item_code =m.ng_item_code\n" +
                "left join bs_wp rpwp on rpwp .org_code =lbwp.org_code and rpwp .wp_code =lbwp.wp_code \n" +
                "left join vi_bs_rp_meth vm on vm.org_code=lbwp.org_code and vm.rp_meth_code=m.rp_meth_code\n" +
                "left join vi_bs_rp_tool vt on vt.org_code=lbwp.org_code and vt.rp_tool_code= m.rp_tool_code\n" +
                "left join bs_mtrl om on om.org_code =lbwp.org_code and om.mtrl_code =m.opart_mtrl_code \n" +
                "left join bs_mtrl nm on nm.org_code =lbwp.org_code and nm.mtrl_code =m.npart_mtrl_code\n" +
                "left join mes_mo_rpho rh on rh.bk_lbwp_id =m.lbwp_id \n" +
                "left join ims_user gu on gu.user_code =rh.gv_user\n" +
                "left join ims_user bu on bu.user_code =rh.rpbk_user\n" +
                "left join vi_created_name vrn on vrn.user_code = lbwp.created_by \n" +
                "left join ims_org r on r.org_code =lbwp.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where 1=1 \n");
        // Repairs use the same split as the QC query: barcode through the joined record for tab 0,
        // the repair's own lbwp_id for tab 1.
        if (0 == params.getInt("tab")) {
            getMesMoLbwpRp.append("and m.org_code=:org_code and m.mo_code=:mo_code and lbwp.lb_code=:lb_code\n");
        } else if (1 == params.getInt("tab")) {
            getMesMoLbwpRp.append("and m.lbwp_id =:lbwp_id\n");
        }
        getMesMoLbwpRp.append("order by m.created_date\n");
        //转件
        StringBuilder getMesMoLbwpTflb = new StringBuilder(
                "select m.*,wp.wp_code ,wp.wp_name ,pl.pl_code ,pl.pl_name ,wu.wu_code ,wu.wu_name ,\n" +
                        "lbtype.lbtype_name ,nlbtype.lbtype_name new_lbtype_name\n" +
                        "from mes_mo_lbwp_tflb m\n" +
                        "inner join mes_mo_lbwp lbwp on lbwp.bat_lbwp_id =m.bat_lbwp_id \n" +
                        "left join bs_lbtype lbtype on lbtype.org_code =lbwp.org_code and lbtype.lbtype_code =m.lbtype_code \n" +
                        "left join bs_lbtype nlbtype on nlbtype.org_code =lbwp.org_code and nlbtype.lbtype_code =m.new_lbtype_code \n" +
                        "left join bs_wp wp on wp.org_code =lbwp.org_code and wp.wp_code =lbwp.wp_code\n" +
                        "left join bs_pl pl on pl.org_code =lbwp.org_code and pl.pl_code =lbwp.pl_code \n" +
                        "left join bs_wu wu on wu.org_code =lbwp.org_code and wu.wu_code =lbwp.wu_code \n" +
                        "where 1=1 \n");
        // Unlike the transfer sub-model, this query joins transfers to processing records on
        // bat_lbwp_id alone. Tab 0 filters on the transfer's own organisation, order and barcode;
        // tab 1 picks the batch belonging to the given lbwp_id.
        if (0 == params.getInt("tab")) {
            getMesMoLbwpTflb.append("and m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n");
        } else if (1 == params.getInt("tab")) {
            getMesMoLbwpTflb.append("and lbwp.lbwp_id =:lbwp_id\n");
        }
        getMesMoLbwpTflb.append("order by m.created_date\n");

        // Attachments use the same global_id or bat_lbwp_id match as the attachment sub-model.
        StringBuilder getMesMoLbwpSup = new StringBuilder(
                "select a.*, 'ims_mes' att_table_name, wp.wp_code, wp.wp_name\n" +
                        "from  mes_mo_lbwp lbwp \n" +
                        "left join bs_wp wp on wp.org_code =lbwp.org_code and wp.wp_code =lbwp.wp_code \n" +
                        "inner join ims_mes_atts a on a.att_ref_id = lbwp.global_id or a.att_ref_id = lbwp.bat_lbwp_id\n" +
                        "where 1=1 \n");
        // Tab 1 returns only the attachments referencing that one processing record's global_id or
        // bat_lbwp_id.
        if (0 == params.getInt("tab")) {
            getMesMoLbwpSup.append("and lbwp.org_code=:org_code and lbwp.mo_code=:mo_code and lbwp.lb_code=:lb_code\n");
        } else if (1 == params.getInt("tab")) {
            getMesMoLbwpSup.append("and lbwp.lbwp_id =:lbwp_id\n");
        }
        getMesMoLbwpSup.append("order by lbwp.created_date\n");

        // All eight queries run in sequence with the same params; an exception from any of them
        // ends the request with no result.
        result.setObject("mes_mo_eam", masterDaoHelper.select(String.valueOf(getMesMoEam), params));
        result.setObject("mes_mo_post_ld", masterDaoHelper.select(String.valueOf(getMesMoPostLd), params));
        result.setObject("mes_mo_trace_mtrl", masterDaoHelper.select(String.valueOf(getMesMoTraceMtrl), params));
        result.setObject("mes_mo_lbwp_acclb", masterDaoHelper.select(String.valueOf(getMesMoLbwpAcclb), params));
        result.setObject("mes_mo_lbwp_qc", masterDaoHelper.select(String.valueOf(getMesMoLbwpQc), params));
        result.setObject("mes_mo_lbwp_rp", masterDaoHelper.select(String.valueOf(getMesMoLbwpRp), params));
        result.setObject("mes_mo_lbwp_tflb", masterDaoHelper.select(String.valueOf(getMesMoLbwpTflb), params));

        // Attachment rows are returned under mes_mo_lbwp_sup, the name given to the attachment
        // sub-model.
        result.setObject("mes_mo_lbwp_sup", masterDaoHelper.select(String.valueOf(getMesMoLbwpSup), params));
        return result;
    }

    /**
     * 获取树结构
     *
     * @param params 查询参数
     * @return 左右树 rs
     */
    @ResponseBody
    @RequestMapping(value = "/getTree", method = RequestMethod.POST)
    public DataTable bsGetTree(@RequestBody Params params) {
        // params is copied into a separate row because the tree walk overwrites lb_code and adds
        // lb_codes on the row it is given.
        DataRowImpl row = new DataRowImpl();
        row.addAll(params);
        DataTable rsLbInfo = new DataTable();
        // 递归调用,加载所有左树右树
        getTree(row, rsLbInfo);
        // Rows come back sorted by lb_code, with main barcodes before accumulated ones of equal
        // code.
        return rsLbInfo;
    }

    @ResponseBody
    @RequestMapping(value = "/bsGetBlLog", method = RequestMethod.POST)
    public DataTable bsGetBlLog(@RequestBody Params params) {
        // All three keys must be present before the history query runs.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3);
        // Same columns and phase rule as the processing sub-model (a type-5 phase admits
        // lb_work_type 1 or 2). The one difference is that wp_name is looked up by m.wp_code
        // instead of through bs_mo_tpwp.
        StringBuilder getBlLog = new StringBuilder(
                "select m.global_id,m.lbwp_id,m.org_code,m.mo_code,m.lb_code,m.lb_qty,m.lb_sku_code,m.lbtype_code,m.lb_grp,m.tmp_lb_grp,"
                        + "m.mo_tpwp_id,m.wp_code,m.dev_code,m.wu_code,m.lbwp_pbdate,m.lbwp_pedate,m.wp_rs,m.ng_judge_type,m.next_mo_tpwp_id,"
                        + "m.is_tf_lb,m.new_lbtype_code,m.new_lb_code,m.src_lb_code,m.src_mo_code,m.src_lb_type,m.is_split_lb,m.wp_rp_qty,m.wp_mj_qty,"
                        + "m.wp_sp_qty,m.wp_rw_qty,m.cur_wvalue,m.wp_flow_stat,m.retest_stat,m.is_wp_cmp,m.bat_lbwp_id,m.et_side,m.track_num,"
                        + "m.sd_cl_user,m.sd_cl_date,m.pallet_code,m.rework_tp_code,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,wp.wp_name,wu.wu_name ,dev.dev_name ,\n"
                        + "pl.pl_code ,pl.pl_name ,mtrl.mtrl_code prod_code,mtrl.mtrl_name prod_name,mtrl.mtrl_desc prod_desc,cust.cust_code,cust.cust_name ,\n"
                        + "mm.lb_work_type,mm.lbwp_pass_qty,mm.lbwp_iw_qty,mm.lbwp_pw_qty,mm.lbwp_qc_qty,mm.lbwp_bad_qty,mm.lack_qty,mm.heat_code,mm.heat_lotno, \n"
                        + "mm.mo_job_dt_code,mm.heat_flow_code,mm.check_stat,mm.cl_code,mm.qctp_code,mm.rp_code,mm.out_cfm_code,mm.wc_code,wc.wc_name,mm.team_code,tm.team_name, \n"
                        + "r.org_name ,vcn.created_name,vun.updated_name,\n"
                        + "(case when cd.updated_by is null then 'n' else 'y' end) mes_is_lbcl,cu.user_code mes_lbcl_user_code,cu.user_name mes_lbcl_user_name,nwp.wp_code next_wp_code,nwp.wp_name bs_next_wp_name\n"
                        + "from mes_mo_lbwp m \n"
                        + "left join mes_mo_lbwp_mas mm on m.lbwp_id =mm.lbwp_id \n"
                        + "left join bs_wc wc on wc.wc_code=mm.wc_code and wc.org_code=m.org_code\n"
                        + "left join bs_team tm on tm.org_code=m.org_code and tm.team_code=mm.team_code\n"
                        + "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n"
                        + "left join bs_mo mo on mo.org_code= m.org_code and mo.mo_code =m.mo_code \n"
                        + " left join bs_phase bp on mo.org_code = bp.org_code and mo.phase_code = bp.phase_code \n"
                        + "left join bs_mtrl mtrl on mtrl.org_code =mo.org_code and mtrl.mtrl_code =mo.prod_code \n"
                        + "left join bs_cust cust on cust.cust_code =mo.cust_code \n"
                        + "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n"
                        + "left join bs_wp nwp on nwp.org_code =m.org_code and nwp.wp_code =m.next_wp_code \n"
                        + "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n"
                        + "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n"
                        + "left join mes_mo_lbcl_dt cd on cd.lbwp_id =m.lbwp_id \n"
                        + "left join ims_user cu on cu.user_code =cd.created_by \n"
                        + "left join ims_org r on r.org_code =m.org_code \n"
                        + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
                        + "left join vi_updated_name vun on vun.user_code = m.updated_by\n"
                        + "where 1=1 and m.org_code =:org_code and m.mo_code=:mo_code and m.lb_code =:lb_code\n"
                        + "and ((bp.phase_type = 5 and mm.lb_work_type in (1,2)) or bp.phase_type <> 5)\n"
        );
        // Newest step first, matching the master grid default.
        getBlLog.append(" order by m.created_date desc \n");
        return masterDaoHelper.select(getBlLog.toString(), params);
    }

    @ResponseBody
    @RequestMapping(value = "/getPointStr", method = RequestMethod.POST)
    public DataTable getPointStr(@RequestBody Params params) {
        // Every listed key must be present. The query returns only material location rows flagged
        // 'y' in is_main for that order, process, material, device and position.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "dev_code", "pos_code"}, 1);
        String getq = "select * from bs_mo_mtrlloc a\n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code \n" +
                "and a.mtrl_code =:mtrl_code and a.is_main ='y' and a.dev_code =:dev_code \n" +
                "and a.pos_code =:pos_code ";
        return masterDaoHelper.select(getq, params);
    }

    /**
     * Shared across the whole walk: existRightLbs holds barcodes already loaded by
     * treeRecurrenceRight, and existLeftLbs holds barcodes whose sources treeRecurrenceLeft
     * already looked up. Sharing both sets between the two directions is what stops the mutual
     * recursion from revisiting a barcode.
     */
    private void getTree(DataRow params, DataTable rsLbInfo) {
        Set<String> existRightLbs = new HashSet<>(16);
        Set<String> existLeftLbs = new HashSet<>(16);
        Set<String> parentLbCodes = new HashSet<>(16);
        // 先向右、再向左递归加载以当前条码为节点的所有父子条码
        String lbCode = params.getString("lb_code");
        // The right pass starts from the requested barcode and leaves lb_code set to whichever
        // barcode its recursion touched last.
        treeRecurrenceRight(params, rsLbInfo, existRightLbs, existLeftLbs, parentLbCodes);
        // 右递归会改写lb_code，左递归从原条码开始
        params.setString("lb_code", lbCode);
        // The left pass reuses the visited sets from the right pass, so barcodes the right pass
        // already loaded are not queried again.
        treeRecurrenceLeft(params, rsLbInfo, existRightLbs, existLeftLbs, parentLbCodes);
        // 累计条码加载
        treeRecurrenceAcclb(params, rsLbInfo);
        // 排序 先按条码编码排序，先母条码后子条码
        List<DataRowImpl> collect = rsLbInfo.stream()
                .sorted(Comparator.comparing((DataRow row) -> row.getString("lb_code"), Comparator.naturalOrder())
                        .thenComparing(row -> row.getString("is_main_lb_code"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // The comparator puts rows of equal lb_code with is_main_lb_code 'y' before 'n' (reverse
        // order). Example: (B,y), (A,n), (A,y) sort to (A,y), (A,n), (B,y). The sorted list
        // replaces the rows in place, so the caller's table holds the result.
        rsLbInfo.clearRows();
        rsLbInfo.addRows(collect);
    }

    /**
     * Loads the current barcode (params lb_code) and follows mes_mo_tflb.new_lb_code to the
     * barcodes it was transferred into. Every recursive call passes a fresh empty parentLbCodes,
     * so that set is non-empty only when this call's own query filled it. A barcode already in
     * existRightLbs skips the query, reaches the else branch with an empty lbInfo and returns,
     * which ends cycles. All queries keep the request's org_code and mo_code, so the walk stays
     * within that order.
     */
    private void treeRecurrenceRight(DataRow params, DataTable rsLbInfo,
                                     Set<String> existRightLbs, Set<String> existLeftLbs, Set<String> parentLbCodes) {
        // 查询条码数据
        DataTable lbInfo = new DataTable();
        // 新条码是否已经处理过（出口1.递归的出口，节点被处理过的出口）
        if (!existRightLbs.contains(params.getString("lb_code"))) {
            String getLbInfo = "select m.*,\n"
                    + "tflb.new_lb_code parent_lb_code,\n"
                    + "N'y' is_main_lb_code,\n"
                    + "lbtype.lbtype_name \n"
                    + "from mes_mo_lb m\n"
                    + "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =m.lbtype_code \n"
                    + "left join mes_mo_tflb tflb on tflb.org_code =m.org_code and tflb.mo_code =m.mo_code and tflb.lb_code =m.lb_code \n"
                    + "where m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n";
            // Gives one row per transfer record of the barcode, or a single row with null
            // parent_lb_code through the left join when there is none. An empty result means the
            // barcode is not in mes_mo_lb for this order.
            lbInfo = masterDaoHelper.select(getLbInfo, params);
            if (lbInfo.isEmpty()) {
                // 出口
                return;
            }
            // 新条码放入缓存
            existRightLbs.add(lbInfo.get(0).getString("lb_code"));

            // 父条码可能有多条，使用set
            for (DataRow r : lbInfo.getRows()) {
                // Only non-empty new codes are collected, so a barcode without transfers leaves
                // the set empty and ends this branch.
                if (r.existsAndNotEmpty("parent_lb_code")) {
                    parentLbCodes.add(r.getString("parent_lb_code"));
                }
            }
            // Rows are merged before following the new codes, so a barcode appears in the result
            // even when its successors were already visited.
            rsLbInfo.mergeDataTable(lbInfo);
        }

        if (!parentLbCodes.isEmpty()) {
            // 不为空，说明当前条码在转件的另一侧有配对，所以要从另一侧节点进行递归
            if (parentLbCodes.size() == 1) {
                // param 尽量重用
                for (String lbCode : parentLbCodes) {
                    // With exactly one successor, the walk goes left from it first, collecting its
                    // other source barcodes, then right to its own successors. Example: A and B
                    // were both transferred into C. Starting at A, the left pass from C finds A
                    // and B and merges both rows; the right pass from C then loads C itself.
                    params.setString("lb_code", lbCode);
                    // 交叉递归使用新的set
                    Set<String> newParentLbCodes = new HashSet<>(16);
                    // 向左递归
                    treeRecurrenceLeft(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);

                    // lb_code is reset because the left recursion has overwritten it.
                    params.setString("lb_code", lbCode);
                    Set<String> newParentLbCodes2 = new HashSet<>(16);
                    // 左递归完后，再向右递归
                    treeRecurrenceRight(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes2);
                }
            } else {
                // 说明有多个父条码,不进行交叉递归
                for (String lbCode : parentLbCodes) {
                    // With several successors only the right direction is followed from each, so
                    // their other source barcodes are not collected.
                    params.setString("lb_code", lbCode);
                    Set<String> newParentLbCodes = new HashSet<>(16);
                    treeRecurrenceRight(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);
                }
            }


        } else {
            if (!lbInfo.isEmpty()) {
                rsLbInfo.mergeDataTable(lbInfo);
            }
        }

    }

    /**
     * 加载父条码
     *
     * @param params        递归参数
     * @param rsLbInfo      结果集
     * @param existRightLbs 缓存右树条码
     * @param existLeftLbs  缓存左树条码
     * @param parentLbCodes 父条码集合（未使用）
     */
    private void treeRecurrenceLeft(DataRow params, DataTable rsLbInfo,
                                    Set<String> existRightLbs, Set<String> existLeftLbs, Set<String> parentLbCodes) {
        // 查询旧条码
        DataTable oldLbInfo = new DataTable();
        // Finds the barcodes whose transfer record names the current lb_code as new_lb_code, that
        // is, the barcodes transferred into it. The current code is marked visited whether or not
        // sources are found, unlike the right pass, which marks only barcodes it found.
        if (!existLeftLbs.contains(params.getString("lb_code"))) {
            String getOldLbInfo = "select m.*,\n"
                    + "tflb.new_lb_code parent_lb_code,\n"
                    + " N'y' is_main_lb_code,\n"
                    + "lbtype.lbtype_name \n"
                    + "from mes_mo_lb m\n"
                    + "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =m.lbtype_code \n"
                    + "left join mes_mo_tflb tflb on tflb.org_code =m.org_code and tflb.mo_code =m.mo_code and tflb.lb_code =m.lb_code \n"
                    + "where m.org_code=:org_code and m.mo_code=:mo_code and tflb.new_lb_code=:lb_code\n";
            oldLbInfo = masterDaoHelper.select(getOldLbInfo, params);
            existLeftLbs.add(params.getString("lb_code"));
        }
        // Nothing happens when the code was already visited or has no sources, which ends this
        // branch.
        if (oldLbInfo.isNotEmpty()) {
            // A single source is followed as the main path: going right from it loads its own row
            // and its other successors, then going left continues to its own sources.
            if (1 == oldLbInfo.size()) {
                // 优先获取母条码递归
                params.setString("lb_code", oldLbInfo.get(0).getString("lb_code"));
                // 交叉递归使用新的set
                Set<String> newParentLbCodes = new HashSet<>(16);
                // 向右递归
                treeRecurrenceRight(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);

                // Reset because the right recursion rewrites lb_code.
                params.setString("lb_code", oldLbInfo.get(0).getString("lb_code"));
                Set<String> newParentLbCodes2 = new HashSet<>(16);
                // 右递归完后，再向左递归
                treeRecurrenceLeft(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes2);
            } else {
                // With several sources, their rows are merged directly and only the left direction
                // is followed from each, so successors of those sources other than the current
                // barcode are not loaded.
                rsLbInfo.mergeDataTable(oldLbInfo);
                for (DataRow row : oldLbInfo.getRows()) {
                    params.setString("lb_code", row.getString("lb_code"));
                    Set<String> newParentLbCodes = new HashSet<>(16);
                    treeRecurrenceLeft(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);
                }
            }
        }
    }

    /**
     * 累计条码加载
     *
     * @param params   递归参数
     * @param rsLbInfo 结果集
     */
    private void treeRecurrenceAcclb(DataRow params, DataTable rsLbInfo) {
        // 获取结果集中条码的累计条码
        Set<String> rsLbCode = new HashSet<>(16);
        // rsLbCodes is the de-duplicated list form of rsLbCode, needed because the in-list is
        // bound in slices.
        List<String> rsLbCodes = new ArrayList<>(16);
        // Runs only when the walk found at least one barcode; otherwise no query is issued.
        if (rsLbInfo.isNotEmpty()) {
            // 收集结果集中所有条码
            for (DataRow row : rsLbInfo.getRows()) {
                rsLbCode.add(row.getString("lb_code"));
            }
            // 去重
            Map<String, List<DataRowImpl>> map = rsLbInfo.stream()
                    .collect(Collectors.groupingBy(e -> BsUtils.getKey(e, "lb_code", "parent_lb_code")));
            // groupingBy keys each row with BsUtils.getKey over lb_code and parent_lb_code, and
            // the table is rebuilt from the first row of each key. This leaves one row per
            // barcode-and-successor pair, in the map's order, which getTree's sort replaces.
            Set<String> keySet = map.keySet();
            rsLbInfo.clearRows();
            for (String k : keySet) {
                rsLbInfo.add(map.get(k).get(0));
            }
            // The query below renames acclb_code to lb_code and the owning barcode to
            // parent_lb_code and marks the rows 'n'. They therefore carry their owner in the same
            // column transfer rows use, and sort after a main barcode of equal code.
            rsLbCodes.addAll(rsLbCode);
            // 查询所有累计条码
            String getMesMoLbAcclb = "select m.global_id,m.org_code,m.mo_code,m.acclb_code,bl.sub_lbtype_code, \n"
                    + "m.mo_tpwp_id,m.is_use,m.is_print,m.print_user,m.print_date,m.print_times, \n"
                    + "m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date, \n"
                    + "lbtype.lbtype_code, \n"
                    + "m.acclb_code lb_code, \n"
                    + "m.lb_code parent_lb_code, \n"
                    + "N'n' is_main_lb_code,\n"
                    + "lbtype.lbtype_name \n"
                    + "from mes_mo_lb_acclb m \n"
                    + "left join bs_mo_lb_stdacc bl on bl.bs_mo_lb_stdacc_id =m.bs_mo_lb_stdacc_id \n"
                    + "left join bs_lbtype bl2 on bl2.org_code =m.org_code and bl2.lbtype_code =bl.sub_lbtype_code \n"
                    + "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =bl.sub_lbtype_code  \n"
                    + "where m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code in (:lb_codes)";
            // 防止sql in超过1000
            if (rsLbCodes.size() > 1000) {
                // Lists over 1000 codes are split into full slices of 1000 plus one remainder
                // slice. Example: 2,500 codes run slices 0–999 and 1000–1999 in this loop, then
                // 2000–2499 below.
                for (int i = 0; i < (rsLbCodes.size() / 1000); i++) {
                    params.setObject("lb_codes", rsLbCodes.subList(i * 1000, (i + 1) * 1000));
                    DataTable select = masterDaoHelper.select(getMesMoLbAcclb, params);
                    rsLbInfo.mergeDataTable(select);
                }

                // Only a non-zero remainder needs the extra query; 2,000 codes need just the two
                // loop slices.
                if (rsLbCodes.size() % 1000 != 0) {
                    params.setObject("lb_codes", rsLbCodes.subList((rsLbCodes.size() / 1000) * 1000, rsLbCodes.size()));
                    DataTable select = masterDaoHelper.select(getMesMoLbAcclb, params);
                    rsLbInfo.mergeDataTable(select);
                }
            } else {
                // Up to 1000 codes, exactly 1000 included, go into a single query.
                params.setObject("lb_codes", rsLbCodes.subList(0, rsLbCodes.size()));
                DataTable select = masterDaoHelper.select(getMesMoLbAcclb, params);
                rsLbInfo.mergeDataTable(select);
            }
        }

    }
}
