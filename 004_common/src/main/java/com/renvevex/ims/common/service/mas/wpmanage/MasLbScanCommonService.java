package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Label-scan queries for a work order: step report quantities and label rules, label step records,
 * and station in/out records with their elapsed time.
 */
public class MasLbScanCommonService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private RpMergeService rpMergeService;

    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;

    @Autowired
    protected BsMoLbRpService bsMoLbRpService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    // 获取工单的工序工步报工信息
    public DataRow getBsMoProgWp(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        // The rework page skips everything and gets null.
        if (params.existsAndNotEmpty("is_rework") && "y".equals(params.getString("is_rework"))) { // 返工页面不检查
            return null;
        }
        // A missing order or step configuration returns null instead of raising an error.
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 0L);
        if (null == bsMoDataRow) {
            return null;
        }
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        if (null == bsMoTpwpDataRow) {
            return null; // 工单未配置工序工步就返回空
        }
        DataRow result = DataRowImpl.create();
        // 如果没有传"wu_code",就为null
        if (params.notExists("wu_code")) {
            params.setString("wu_code", null);
        }
        DataRow bsWuDataRow = getWuByWp(bsMoDataRow, bsMoTpwpDataRow, params.getString("wu_code"));
        if (null != bsWuDataRow) {
            result.setString("wu_code", bsWuDataRow.getString("wu_code"));
            result.setString("wu_name", bsWuDataRow.getString("wu_name"));
            DataRow bsDevDataRow = masLbScanCheckService.getDevByWu(bsWuDataRow);
            if (null != bsDevDataRow) {
                result.setString("dev_code", bsDevDataRow.getString("dev_code"));
                result.setString("dev_name", bsDevDataRow.getString("dev_name"));
            }
        } else {
            result.setString("wu_code", null);
            result.setString("wu_name", null);
        }
        // Type 2 is input/output pricing. Quantities default to zero when no progress row exists.
        if (bsMoDataRow.getInt("cal_res_type") == 2) {//bs_mo.cal_res_type 投入产出计价方式
            BigDecimal pQty = BigDecimal.ZERO;
            BigDecimal wpTqty = BigDecimal.ZERO;
            BigDecimal wpNgqty = BigDecimal.ZERO;

            DataRow bsMoProgWpDataRow = masLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow,
                    null == bsWuDataRow ? null : bsWuDataRow.getString("wu_code"));
            if (null != bsMoProgWpDataRow) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                if (null != bsWuDataRow) {
                    dataRow.setString("wu_code", bsWuDataRow.getString("wu_code"));
                }
                DataRow temp = masLbScanCheckService.getBsMoProgWpTotal(dataRow);
                bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
                bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));
                pQty = bsMoProgWpDataRow.getNumeric("p_qty");
                wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
                wpNgqty = bsMoProgWpDataRow.getNumeric("wp_ngqty");

            } else {//从bs_mo_prog_wp汇总
                // This is the fallback used when no progress row is found. It sums non-cancelled
                // rows for the step across all work units, and wp_ngqty stays zero on this path.
                String sql = " select sum(wp_tqty) wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'";
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                DataRow moProgWpRow = masterDaoHelper.selectOne(sql, dataRow);
                // A SUM with no GROUP BY still returns one row, with a null sum when nothing
                // matches, so wp_tqty can come back null here rather than zero.
                if (moProgWpRow != null) {
                    wpTqty = moProgWpRow.getNumeric("wp_tqty");
                }
                pQty = bsMoDataRow.getNumeric("p_qty");
            }
            result.setNumeric("p_qty", pQty); //工单数量
            result.setNumeric("wp_tqty", wpTqty);     //完工量
            result.setNumeric("wp_ngqty", wpNgqty);   //不良数量
        } else if (bsMoDataRow.getInt("cal_res_type") == 1) {// 按工序计价
            DataRow bsMoProgWpDataRow = masLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow,
                    params.getString("wu_code"));
            if (null == bsMoProgWpDataRow) {
                return null;
            }
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            // The work unit comes from the progress row, not from the request's wu_code.
            dataRow.setString("wu_code", bsMoProgWpDataRow.getString("wu_code"));
            DataRow temp = masLbScanCheckService.getBsMoProgWpTotal(dataRow);
            result.setNumeric("p_qty", bsMoProgWpDataRow.getNumeric("p_qty"));
            result.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            result.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            // 是否在多工序中存在合并组
            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp") && bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                // The query binds to bsMoTpwpDataRow, so that row must carry org_code, mo_code,
                // wp_code and par_wp_grp. Excluding the current wp_code keeps its own total from
                // being counted twice.
                String sql = "select mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code <>:wp_code and par_wp_grp =:par_wp_grp";
                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if (dataTable.isNotEmpty()) {
                    BigDecimal wpTqty = BigDecimal.ZERO;
                    BigDecimal wpNgqty = BigDecimal.ZERO;
                    for (DataRowImpl bsMoTpwp : dataTable.getRows()) {
                        // This reuses dataRow and only swaps mo_tpwp_id, so every group step is
                        // totalled under the wu_code taken from this step's progress row.
                        dataRow.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                        temp = masLbScanCheckService.getBsMoProgWpTotal(dataRow);
                        wpTqty = NumberUtils.add(wpTqty, temp.getNumeric("wp_tqty"));
                        wpNgqty = NumberUtils.add(wpNgqty, temp.getNumeric("wp_ngqty"));
                    }
                    result.setNumeric("wp_tqty", NumberUtils.add(result.getNumeric("wp_tqty"), wpTqty));
                    result.setNumeric("wp_ngqty", NumberUtils.add(result.getNumeric("wp_ngqty"), wpNgqty));
                }
            }
        }
        List<DataRow> bsMoLbStdaccList = masLbScanCheckService.selectByMoAndWpBySplit(bsMoTpwpDataRow.getString("org_code"),
                bsMoTpwpDataRow.getString("mo_code"), bsMoTpwpDataRow.getString("mo_tpwp_id"));
        //获取编码规则bs_olbrule的校验条件
        List<String> list = new ArrayList<>();
        // This builds a readable summary of each label rule's check settings for display alongside
        // its regex.
        for (DataRow bsMoLbStdacc : bsMoLbStdaccList) {
            if (bsMoLbStdacc.existsAndNotEmpty("olbrule_code")) {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_olbrule");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("olbrule_code", bsMoLbStdacc.getString("olbrule_code"));
                in.setLong("check_type", 9L);
                // The result is used without a null check.
                DataRow olbruleData = checkHelper.checkData(in);
                String msg = "";
                if (olbruleData.existsAndNotEmpty("chk_pref_char")) {
                    msg = messageHelper.getColumn("chk_pref_char") + messageHelper.get("common.colon")
                            + olbruleData.getObject("chk_pref_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_suff_char")) {
                    msg = msg + messageHelper.getColumn("chk_suff_char") + messageHelper.get("common.colon")
                            + olbruleData.getObject("chk_suff_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_char_len")) {
                    msg = msg + messageHelper.getColumn("chk_char_len") + messageHelper.get("common.colon")
                            + olbruleData.getObject("chk_char_len") + messageHelper.get("common.stopsign");
                }
                // Cut position, range and standard value are listed only when a cut order is set.
                if (0 != olbruleData.getInt("cut_ord")) {
                    String val1 = columnMapHelper.getColumnValueName("cut_ord", olbruleData.getInt("cut_ord"));
                    msg = msg + messageHelper.getColumn("cut_ord") + messageHelper.get("common.colon") + val1
                            + messageHelper.get("common.stopsign");
                    if (olbruleData.existsAndNotEmpty("cut_bpos")) {
                        msg = msg + messageHelper.getColumn("cut_bpos") + messageHelper.get("common.colon")
                                + olbruleData.getObject("cut_bpos") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_rag")) {
                        msg = msg + messageHelper.getColumn("cut_rag") + messageHelper.get("common.colon")
                                + olbruleData.getObject("cut_rag") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_std_value")) {
                        msg = msg + messageHelper.getColumn("cut_std_value") + messageHelper.get("common.colon")
                                + olbruleData.getObject("cut_std_value") + messageHelper.get("common.stopsign");
                    }
                }
                // 去掉末尾的分隔符
                if (msg.length() > 0) {
                    // This cuts exactly one character, so the whole trailing separator is removed
                    // only when common.stopsign is a single character long.
                    msg = msg.substring(0, msg.length() - 1);
                }
                // Only the first row for each olbrule_code gets olbrule_msg and olbrule_regex;
                // later rows with the same code are left without them, though they stay in
                // acc_lbs.
                if (!list.contains(bsMoLbStdacc.getString("olbrule_code"))) {
                    bsMoLbStdacc.setString("olbrule_msg", msg);
                    bsMoLbStdacc.setString("olbrule_regex", olbruleData.getString("regex"));
                }
                list.add(bsMoLbStdacc.getString("olbrule_code"));
            }
        }
        // acc_lbs keeps every row, including repeated rule codes.
        result.setObject("acc_lbs", bsMoLbStdaccList);
        result.setInt("cl_lev_type", bsMoTpwpDataRow.getInt("cl_lev_type"));
        result.setString("is_bat_exec", bsMoTpwpDataRow.getString("is_bat_exec"));
        result.setString("wrule_code", bsMoTpwpDataRow.getString("wrule_code"));//返工规则
        result.setString("label_temp_code", bsMoTpwpDataRow.getString("label_temp_code"));//标签模版

        return result;
    }

    // 获取工单条码工序记录
    public DataTable getMesMoLbwpData(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 5L);
        // 检查工单是否存在
        checkHelper.checkData("bs_mo", params, 1L);

        // Copied records (is_lbwp_copy 'y') are excluded. The left joins keep rows even when the
        // step, device, work unit, customer or user lookup finds nothing.
        String sql = "select mes_mo_lbwp_sub.global_id,mes_mo_lbwp_sub.lbwp_sub_id,mes_mo_lbwp_sub.lbwp_id,\nmes_mo_lbwp_sub.org_code,mes_mo_lbwp_sub.mo_code,mes_mo_lbwp_sub.lb_code,\nmes_mo_lbwp_sub.lb_qty,mes_mo_lbwp_sub.mo_tpwp_id,mes_mo_lbwp_sub.pl_code,\nmes_mo_lbwp_sub.dev_code,mes_mo_lbwp_sub.wu_code,mes_mo_lbwp_sub.lbwp_pbdate,\nmes_mo_lbwp_sub.lbwp_pedate,mes_mo_lbwp_sub.wp_rs,mes_mo_lbwp_sub.ng_judge_type,\nmes_mo_lbwp_sub.wp_rp_qty,mes_mo_lbwp_sub.wp_mj_qty,mes_mo_lbwp_sub.wp_sp_qty,\nmes_mo_lbwp_sub.wp_rw_qty,mes_mo_lbwp_sub.wp_flow_stat,mes_mo_lbwp_sub.is_wp_cmp,\nmes_mo_lbwp_sub.rework_tp_code,mes_mo_lbwp_sub.lbwp_pass_qty,mes_mo_lbwp_sub.lbwp_iw_qty,\nmes_mo_lbwp_sub.lbwp_pw_qty,mes_mo_lbwp_sub.lbwp_qc_qty,\nmes_mo_lbwp_sub.qctp_code,\nmes_mo_lbwp_sub.lb_work_type,mes_mo_lbwp_sub.check_stat,\nmes_mo_lbwp_sub.rp_code,mes_mo_lbwp_sub.remark,mes_mo_lbwp_sub.created_by,\nmes_mo_lbwp_sub.created_date,mes_mo_lbwp_sub.updated_by,mes_mo_lbwp_sub.updated_date,\nmes_mo_lbwp_sub.mo_job_dt_code,mes_mo_lbwp_sub.wc_code,mes_mo_lbwp_sub.team_code,\nmes_mo_lbwp_sub.lbwp_bad_qty,mes_mo_lbwp_sub.heat_flow_code,mes_mo_lbwp_sub.cl_code,\nmes_mo_lbwp_sub.start_job_qty,mes_mo_lbwp_sub.wp_code,mes_mo_lbwp_sub.lb_sku_code,\nmes_mo_lbwp_sub.lbtype_code,mes_mo_lbwp_sub.lb_grp,mes_mo_lbwp_sub.tmp_lb_grp,\nmes_mo_lbwp_sub.next_mo_tpwp_id,mes_mo_lbwp_sub.pre_mo_tpwp_id,\nmes_mo_lbwp_sub.pre_wp_code,mes_mo_lbwp_sub.is_tf_lb,mes_mo_lbwp_sub.new_lbtype_code,\nmes_mo_lbwp_sub.src_lb_code,mes_mo_lbwp_sub.src_mo_code,\nmes_mo_lbwp_sub.src_lb_type,mes_mo_lbwp_sub.is_split_lb,mes_mo_lbwp_sub.cur_wvalue,\nmes_mo_lbwp_sub.retest_stat,mes_mo_lbwp_sub.bat_lbwp_id,mes_mo_lbwp_sub.et_side,\nmes_mo_lbwp_sub.track_num,mes_mo_lbwp_sub.sd_cl_user,mes_mo_lbwp_sub.sd_cl_date,\nmes_mo_lbwp_sub.pallet_code,mes_mo_lbwp_sub.is_lbwp_copy,mes_mo_lbwp_sub.heat_code,\nmes_mo_lbwp_sub.heat_lotno,mes_mo_lbwp_sub.first_cl_code,mes_mo_lbwp_sub.out_cfm_code,\nmes_mo_lbwp_sub.lack_qty, \nbs_wp.wp_name, bs_dev.dev_name,  bs_wu.wu_name,vi_updated_name.updated_name,\nbs_mo.cust_code,bs_cust.cust_name,\nmes_mo_lbwp_sub.created_by as op_user_code, ims_user.user_name as op_user_name,mes_mo_lbwp_sub.created_date as op_date\nfrom mes_mo_lbwp_sub \n left join bs_wp on mes_mo_lbwp_sub.org_code = bs_wp.org_code and mes_mo_lbwp_sub.wp_code = bs_wp.wp_code\n left join bs_dev on mes_mo_lbwp_sub.org_code = bs_dev.org_code and mes_mo_lbwp_sub.dev_code = bs_dev.dev_code\n left join bs_wu on mes_mo_lbwp_sub.org_code = bs_wu.org_code and mes_mo_lbwp_sub.wu_code = bs_wu.wu_code\n left join vi_created_name on mes_mo_lbwp_sub.created_by = vi_created_name.user_code\n left join vi_updated_name on mes_mo_lbwp_sub.updated_by = vi_updated_name.user_code\n left join bs_mo on mes_mo_lbwp_sub.mo_code  = bs_mo.mo_code and mes_mo_lbwp_sub.org_code = bs_mo.org_code\n left join bs_cust on bs_mo.cust_code  = bs_cust.cust_code  \n left join ims_user on mes_mo_lbwp_sub.org_code  =ims_user.org_code and mes_mo_lbwp_sub.created_by=ims_user.user_code\n where mes_mo_lbwp_sub.org_code =:org_code and mes_mo_lbwp_sub.mo_code =:mo_code and mes_mo_lbwp_sub.is_lbwp_copy ='n' ";
        // Only one filter applies, checked in this order: wp_code, then lb_code, then wu_code.
        // With none of them, all of the order's non-copy records are returned.
        if (params.existsAndNotEmpty("wp_code")) {
            DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
            if (null == bsMoTpwpDataRow) {
                // An order with no configuration for this step yields an empty table rather than
                // an error.
                return new DataTable();
            }
            // Steps with is_tf_lb 'y' return every lb_work_type; other steps return only types 1
            // and 2.
            if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
                sql += " and mes_mo_lbwp_sub.wp_code =:wp_code";

            } else {
                params.setString("wp_code", params.getString("wp_code"));
                sql += " and mes_mo_lbwp_sub.lb_work_type in (1,2) and mes_mo_lbwp_sub.wp_code =:wp_code";
            }
        } else if (params.existsAndNotEmpty("lb_code")) {
            sql += " and mes_mo_lbwp_sub.lb_code =:lb_code";
        } else if (params.existsAndNotEmpty("wu_code")) {
            sql += " and mes_mo_lbwp_sub.wu_code =:wu_code";
        }
        return masterDaoHelper.select(sql, params);
    }

    // 获取工序进出站的条码记录
    public DataTable getMesInOutMoLbwpData(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        DataRow bsMoTpwpDataRow = checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        if (null == bsMoTpwpDataRow) {
            return new DataTable();
        }
        // Each started-but-not-ended start record (wp_flow_stat 0) is paired with the finished end
        // record (wp_flow_stat 1) of the same label and step. The WHERE conditions on mml_end drop
        // start records that have no such end record. Records referenced by mes_mo_lbcl_dt are
        // left out.
        String sql = "select mml_start.global_id, mml_start.org_code, mml_start.mo_code, mml_start.lb_code, mml_start.lb_qty,\nmml_start.lb_grp, mml_start.lbwp_pbdate, mml_end.lbwp_pedate, mml_end.wp_rs, bs_wp.wp_code, bs_wp.wp_name,\nbs_dev.dev_code, bs_dev.dev_name, bs_wu.wu_code, bs_wu.wu_name, mml_end.updated_by,\nvi_updated_name.updated_name, mml_end.updated_date from mes_mo_lbwp mml_start\n left join mes_mo_lbwp mml_end on mml_start.org_code = mml_end.org_code and mml_start.mo_code =\n mml_end.mo_code and mml_start.lb_code = mml_end.lb_code and mml_start.mo_tpwp_id = mml_end.mo_tpwp_id\n and mml_end.wp_flow_stat = 1\n  left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = mml_end.mo_tpwp_id\n left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code\n left join bs_dev on mml_end.org_code = bs_dev.org_code and mml_end.dev_code = bs_dev.dev_code\n left join bs_wu on mml_end.org_code = bs_wu.org_code and mml_end.wu_code = bs_wu.wu_code\n left join vi_created_name on mml_start.created_by = vi_created_name.user_code\n left join vi_updated_name on mml_end.updated_by = vi_updated_name.user_code\n  where mml_start.org_code =:org_code and mml_start.mo_code =:mo_code and mml_start.mo_tpwp_id =:mo_tpwp_id \n and mml_start.wp_flow_stat = 0\n  and mml_start.lbwp_pbdate is not null \n  and mml_start.lbwp_pedate is null\n   and mml_end.lbwp_pbdate is not null \n  and mml_end.lbwp_pedate is not null \n  and not exists (select 1 from mes_mo_lbcl_dt mmld where (mmld.lbwp_id = mml_start.lbwp_id or mmld.lbwp_id = mml_end.lbwp_id))";
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and mml_start.wu_code =:wu_code";
            // The query reads :mo_tpwp_id from the fetched step row, so wu_code is copied onto
            // that row instead of binding params.
            bsMoTpwpDataRow.setObject("wu_code", params.getObject("wu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dts.isNotEmpty()) {
            // 计算进出站用时
            dts.forEach(b -> {
                // Begin time comes from the start record and end time from the end record. For
                // example, a gap of 3725000 ms is passed on as 3725 seconds.
                if (!b.notExistsOrIsEmpty("lbwp_pbdate") && !b.notExistsOrIsEmpty("lbwp_pedate")) {
                    String s = BsUtils.convertToHourMinutesSecond((b.getDate("lbwp_pedate").getTime()
                            - b.getDate("lbwp_pbdate").getTime()) / 1000L);
                    b.setObject("use_date", s);
                    // This only ends the lambda for the current row; rows without both dates
                    // simply get no use_date.
                    return;
                }
            });
        }
        return dts;
    }
}
