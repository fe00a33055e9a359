package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 外工序汇报
 */
public class MasQcReturnService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * 外工序汇报
     */
    @MasterTransactional
    public void wpOutReport(DataRow params) {

        // Records an outsourced-step report for the labels in lb_list. Each label is marked
        // against this step and gets lbwp history rows. When the step is reported complete and the
        // order's template auto-stocks, a stock-in note is also created.
        checkHelper.checkParams(params,
                new String[]{"org_code", "wp_out_code", "mo_code", "wp_code",
                        "out_cfm_code", "pass_qty", "ng_qty", "scfm_stat_by",
                        "scfm_stat_date"}, 3L);
        checkHelper.checkParams(params, new String[]{"lb_list"}, 1L);


        //校验wp_out_code工序编码
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        // Server time is read once, so every lbwp_pbdate, lbwp_pedate and sin_date written by this
        // call carries the same value.
        Date curDate = masterDaoHelper.getServerDateTime();
        params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // One batch id, shared by every mes_mo_lbwp row queued in the first pass.
        String batLbwpId = uuidHelper.next();
        //判断当前工序是否完成，是否进入交接站
        String isFinish = "y";
        String isCmp = params.getString("wp_is_cmp");
        //判断工单是否入库
        String isMoSin = "n";

        // jobDtRow stays null when the mas_wp_out row has no mo_job_dt_code. The lbwp_mas and
        // lbwp_sub rows are then written without one.
        DataRow row = checkHelper.checkData("mas_wp_out", params, 1L);
        DataRow jobDtRow = null;
        if (row.existsAndNotEmpty("mo_job_dt_code")) {
            jobDtRow = checkHelper.checkData("mas_wp_out", params, 1L);
        }
        //判断是否入库
        if ("y".equals(isCmp)) {
            // Runs only when the step is reported complete. If the order's template row is
            // missing, the method returns here before any label is touched, so such a report
            // writes nothing.
            String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            if (null == tpInfo) {
                return;
            }
            //判断为自动入库的走后续人单入库的逻辑
            if ("y".equals(tpInfo.getString("auto_in"))) {
                // isMoSin gates the stock-in block at the end. It stays "n" whenever wp_is_cmp is
                // not "y".
                isMoSin = "y";
            }
        }

        DataTable listTable = (DataTable) params.getObject("lb_list", DataTable.class);

        DataTable jobLbList = new DataTable();
        for (int i = 0; i < listTable.size(); i++) {
            // The cast requires each lb_list entry to be a DataRowImpl; anything else throws
            // ClassCastException.
            jobLbList.add((DataRowImpl) listTable.get(i));
        }
        // Derives per-label quantities. Every lbwp_* field starts at zero, then the whole lb_qty
        // goes to one bucket. With qlty_stat 3 it goes to lbwp_ng_qty, and also to lbwp_bad_qty
        // (no scrap_type), lbwp_iw_qty (1), lbwp_pw_qty (2) or lbwp_qc_qty (3). Any other
        // qlty_stat puts it in lbwp_pass_qty. Example: lb_qty 10, qlty_stat 3, scrap_type 2 gives
        // lbwp_pw_qty 10 and lbwp_ng_qty 10, the rest 0. A scrap_type outside 1 to 3 leaves only
        // lbwp_ng_qty set. lbwp_split_qty stays zero in every case.
        for (int i = 0; i < jobLbList.size(); i++) {
            DataRow jobLb = jobLbList.get(i);
            jobLb.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_qc_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_split_qty", BigDecimal.ZERO);
            jobLb.setNumeric("lbwp_ng_qty", BigDecimal.ZERO);
            if (3 == jobLb.getInt("qlty_stat")) {
                if (jobLb.notExistsOrIsEmpty("scrap_type")) {
                    jobLb.setNumeric("lbwp_bad_qty", jobLb.getNumeric("lb_qty"));
                } else {
                    if (1 == jobLb.getInt("scrap_type")) {
                        jobLb.setNumeric("lbwp_iw_qty", jobLb.getNumeric("lb_qty"));
                    } else if (2 == jobLb.getInt("scrap_type")) {
                        jobLb.setNumeric("lbwp_pw_qty", jobLb.getNumeric("lb_qty"));
                    } else if (3 == jobLb.getInt("scrap_type")) {
                        jobLb.setNumeric("lbwp_qc_qty", jobLb.getNumeric("lb_qty"));
                    }
                }
                jobLb.setNumeric("lbwp_ng_qty", jobLb.getNumeric("lb_qty"));
            } else {
                jobLb.setNumeric("lbwp_pass_qty", jobLb.getNumeric("lb_qty"));
            }
        }
        // refreshFirstRefLpn runs for labels with src_lb_code before both passes, so whatever it
        // changes in jobLbList is in place when they read it.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbRow = listTable.get(i);
            //当前对象为tf条码，不产生查询lwbp相关 lwb_lb
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                refreshFirstRefLpn(jobLbList, lbRow);
            }
        }

        List<DataRow> mesMoLbList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbMasList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbWpList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbWpMasList = new ArrayList<DataRow>(16);
        List<DataRow> mesMoLbWpSubList = new ArrayList<DataRow>(16);
        //分割记录
        List<DataRow> splitList = new ArrayList<DataRow>(16);
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            // lbRow is taken from jobLbList so it carries the quantities derived above. The first
            // entry with the same lb_code wins, so duplicate lb_code entries all use the first
            // one's values. A null lb_code on lbCur throws NullPointerException.
            List<DataRow> otherGrpLbs = jobLbList.stream().filter((lb) -> lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            //生成对应lwb_lpn记录  old_new_lbwp 生成对应lwb lpn记录
            if (!lbRow.existsAndNotEmpty("src_lb_code")) {
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));

                // A label not found for this org and order aborts the report with a
                // BusinessException. In this pass nothing has been written yet.
                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, new String[]{"lb_code", "org_code"}));
                }
                String lbwpId = uuidHelper.next();
                //插入lwb lpn记录 mes_mo_lbwp

                DataRow lbLog = new DataRowImpl();
                lbLog.setObject("org_code", lbData.getObject("org_code"));
                lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                lbLog.setObject("lbwp_id", lbwpId);
                lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                lbLog.setObject("wp_code", params.getObject("wp_code"));
                lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                // ng_judge_type is set only for qlty_stat 3: it is 3 when scrap_type is present
                // and 1 when not. The same rule is repeated for updateLb and lbSubLog, so the
                // three rows agree only while these copies are kept alike.
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbLog.setObject("wp_rs", 0);
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        lbLog.setObject("ng_judge_type", 3);
                    } else {
                        lbLog.setObject("ng_judge_type", 1);
                    }
                } else {
                    lbLog.setObject("wp_rs", 1);
                }
                lbLog.setObject("is_tf_lb", "n");
                lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));
                lbLog.setObject("src_lb_type", 1);
                lbLog.setObject("is_wp_cmp", "n");
                lbLog.setInt("wp_flow_stat", 1);
                // The new row records old_is_wp_cmp as "n" outright; the label's stored value is
                // recorded on updateLb below.
                if ("y".equals(isCmp)) {
                    lbLog.setObject("is_wp_cmp", "y");
                    lbLog.setObject("old_is_wp_cmp", "n");
                }
                lbLog.setObject("bat_lbwp_id", batLbwpId);
                lbLog.setObject("lbwp_pbdate", curDate);
                lbLog.setObject("lbwp_pedate", curDate);
                mesMoLbWpList.add(lbLog);
                //插入lbwp lpn汇总记录 mes_mo_lbwp_mas
                DataRow lbWpMasLog = new DataRowImpl();
                lbWpMasLog.setObject("lbwp_id", lbwpId);
                if (null != jobDtRow) {
                    lbWpMasLog.setString("mo_job_dt_code", jobDtRow.getString("mo_job_dt_code"));
                }
                // Quantities come from the request row as derived above, not from the stored
                // label.
                lbWpMasLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                lbWpMasLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                lbWpMasLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                lbWpMasLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                lbWpMasLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                // The summary row gets check_stat 3 and the sub row below gets 1. lb_work_type is
                // 3 for NG labels and 2 otherwise.
                lbWpMasLog.setObject("check_stat", 3);
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbWpMasLog.setObject("lb_work_type", 3);
                } else {
                    lbWpMasLog.setObject("lb_work_type", 2);
                }
                mesMoLbWpMasList.add(lbWpMasLog);
                //更新lbwp_id
                DataRow updateLb = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {
                    updateLb.setObject("wp_rs", 0);
                    // Each changed column is paired with an old_ column holding the value read
                    // into lbData. old_mo_code, old_org_code and old_lb_code also come from that
                    // stored row, not from params.
                    updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        updateLb.setObject("ng_judge_type", 3);
                    } else {
                        updateLb.setObject("ng_judge_type", 1);
                    }
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                if ("y".equals(isCmp)) {
                    updateLb.setObject("is_wp_cmp", "y");
                    updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                }
                updateLb.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                updateLb.setObject("lb_qty", lbRow.getObject("lb_qty"));
                updateLb.setObject("lbwp_id", lbwpId);

                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));
                updateLb.setObject("old_lb_qty", lbData.getObject("lb_qty"));
                updateLb.setObject("old_lbwp_id", lbData.getObject("lbwp_id"));
                updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbList.add(updateLb);

                DataRow updateLbMas = new DataRowImpl();
                // heat_code and heat_lotno are overwritten only when the request supplies them;
                // otherwise the stored values stay.
                if (lbRow.existsAndNotEmpty("heat_code")) {
                    updateLbMas.setObject("heat_code", lbRow.getString("heat_code"));
                    updateLbMas.setObject("old_heat_code", lbData.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")) {
                    updateLbMas.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    updateLbMas.setObject("old_heat_lotno", lbData.getString("heat_lotno"));
                }
                // Every reported label has its outsourcing and flow fields reset: lb_is_out and
                // isrp_tpwp to "n", wp_pass_qty and wp_flow_qty to zero, and wp_flow_stat to 1.
                updateLbMas.setObject("lb_is_out", "n");
                updateLbMas.setObject("isrp_tpwp", "n");
                updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_stat", 1);
                // This pass stores scrap_type as 3 for any non-empty value and records the old
                // one. The second pass stores the request's own scrap_type instead.
                if (3 == lbRow.getInt("qlty_stat") && lbRow.existsAndNotEmpty("scrap_type")) {
                    updateLbMas.setObject("scrap_type", 3);
                    updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                }
                updateLbMas.setObject("old_lb_is_out", lbData.getObject("lb_is_out"));
                updateLbMas.setObject("old_isrp_tpwp", lbData.getObject("isrp_tpwp"));
                updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbMasList.add(updateLbMas);
                //生成对应lwbp sub lpn记录
                DataRow lbSubLog = new DataRowImpl();
                String lbSubId = uuidHelper.next();
                lbSubLog.setObject("org_code", params.getObject("org_code"));
                lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                lbSubLog.setObject("lb_code", lbRow.getObject("lb_code"));
                lbSubLog.setObject("lb_qty", lbRow.getObject("lb_qty"));
                lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                lbSubLog.setObject("lbwp_id", lbwpId);
                lbSubLog.setObject("lbwp_sub_id", lbSubId);
                lbSubLog.setObject("lbwp_pbdate", curDate);
                lbSubLog.setObject("lbwp_pedate", curDate);
                if (3 == lbRow.getInt("qlty_stat")) {
                    lbSubLog.setObject("wp_rs", 0);
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    //常规日志中 只记录废品判定
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        lbSubLog.setObject("ng_judge_type", 3);
                    } else {
                        lbSubLog.setObject("ng_judge_type", 1);
                    }
                } else {
                    lbSubLog.setObject("wp_rs", 1);
                }
                lbSubLog.setObject("wp_flow_stat", 1);
                if ("y".equals(isCmp)) {
                    lbSubLog.setObject("is_wp_cmp", "y");
                } else {
                    lbSubLog.setObject("is_wp_cmp", "n");
                }
                lbSubLog.setObject("lbwp_pass_qty", lbRow.getObject("lbwp_pass_qty"));
                lbSubLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                lbSubLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                lbSubLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                lbSubLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));
                lbSubLog.setObject("check_stat", 1);
                if (null != jobDtRow) {
                    lbSubLog.setString("mo_job_dt_code", jobDtRow.getString("mo_job_dt_code"));
                }
                mesMoLbWpSubList.add(lbSubLog);
                // One split row is written per label that has split_list, even an empty one. Its
                // lbwp_pass_qty takes the full lb_qty of the request row. For each scrap_type 1, 2
                // or 3, the matching iw, pw or qc lb_code column gets the last split entry of that
                // type; entries without scrap_type are skipped.
                if (lbRow.exists("split_list")) {
                    DataTable list = (DataTable) lbRow.getObject("split_list", DataTable.class);
                    DataRow splitLog = new DataRowImpl();
                    splitLog.setObject("lbwp_split_id", uuidHelper.next());
                    splitLog.setObject("lbwp_id", lbwpId);
                    splitLog.setObject("lb_code", lbCur.getObject("lb_code"));
                    splitLog.setObject("lbwp_pass_qty", lbCur.getObject("lb_qty"));
                    splitLog.setObject("lbwp_iw_qty", lbRow.getObject("lbwp_iw_qty"));
                    splitLog.setObject("lbwp_pw_qty", lbRow.getObject("lbwp_pw_qty"));
                    splitLog.setObject("lbwp_qc_qty", lbRow.getObject("lbwp_qc_qty"));
                    splitLog.setObject("lbwp_bad_qty", lbRow.getObject("lbwp_bad_qty"));

                    for (int j = 0; j < list.size(); j++) {
                        DataRow splitRow = list.get(j);
                        if (splitRow.notExistsOrIsEmpty("scrap_type")) {
                            continue;
                        }
                        if (1 == splitRow.getInt("scrap_type")) {
                            splitLog.setObject("iw_lb_code", splitRow.getObject("lb_code"));
                        } else if (2 == splitRow.getInt("scrap_type")) {
                            splitLog.setObject("pw_lb_code", splitRow.getObject("lb_code"));

                        } else if (3 == splitRow.getInt("scrap_type")) {
                            splitLog.setObject("qc_lb_code", splitRow.getObject("lb_code"));
                        }
                    }
                    //分割记录
                    splitList.add(splitLog);
                }
            }
        }

        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            List<DataRow> otherGrpLbs = jobLbList.stream().filter((lb) ->
                    lbCur.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
            DataRow lbRow = otherGrpLbs.get(0);
            //生成对应lwb_lpn记录  old_new_lbwp 生成对应lwb lpn记录
            if (!lbRow.notExistsOrIsEmpty("src_lb_code")) {
                DataRow checkRow = new DataRowImpl();
                String lbSql = "select a.*,b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.scrap_type,b.isrp_tpwp \n" +
                        ",b.rp_code,b.lb_stat,b.wp_flow_stat,b.wp_flow_qty \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
                checkRow.setString("lb_code", lbRow.getString("lb_code"));
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_code", params.getString("mo_code"));
                checkRow.setString("cl_code", params.getString("cl_code"));

                // When this throws, earlier labels of this pass may already have rows inserted in
                // mes_mo_lbwp, mes_mo_lbwp_mas and mes_mo_lbwp_sub.
                DataRow lbData = masterDaoHelper.selectOne(lbSql, checkRow);
                if (null == lbData) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(checkRow, new String[]{"lb_code", "org_code"}));
                }
                //更新lbwp_id
                DataRow updateLb = new DataRowImpl();
                if (3 == lbRow.getInt("qlty_stat")) {
                    updateLb.setObject("wp_rs", 0);
                    updateLb.setObject("old_ng_judge_type", lbData.getObject("ng_judge_type"));
                    //scrap_type 0废品 1 入库 2入原料仓 3转质检
                    if (lbRow.existsAndNotEmpty("scrap_type")) {
                        updateLb.setObject("ng_judge_type", 3);
                    } else {
                        updateLb.setObject("ng_judge_type", 1);
                    }
                } else {
                    updateLb.setObject("wp_rs", 1);
                }
                updateLb.setObject("mo_tpwp_id", params.getString("mo_tpwp_id"));
                updateLb.setObject("old_mo_tpwp_id", lbData.getObject("mo_tpwp_id"));

                if ("y".equals(isCmp)) {
                    updateLb.setObject("is_wp_cmp", "y");
                } else {
                    updateLb.setObject("is_wp_cmp", "n");
                }
                updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));

                updateLb.setObject("old_wp_rs", lbData.getObject("wp_rs"));
                updateLb.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLb.setObject("old_org_code", lbData.getObject("org_code"));
                updateLb.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbList.add(updateLb);
                DataRow updateLbMas = new DataRowImpl();

                if (lbRow.existsAndNotEmpty("scrap_type")) {
                    updateLbMas.setObject("scrap_type", lbRow.getObject("scrap_type"));
                    updateLbMas.setObject("old_scrap_type", lbData.getObject("scrap_type"));
                }
                if (lbRow.existsAndNotEmpty("heat_code")) {
                    updateLbMas.setObject("heat_code", lbRow.getString("heat_code"));
                    updateLbMas.setObject("old_heat_code", lbData.getString("heat_code"));
                }
                if (lbRow.existsAndNotEmpty("heat_lotno")) {
                    updateLbMas.setObject("heat_lotno", lbRow.getString("heat_lotno"));
                    updateLbMas.setObject("old_heat_lotno", lbData.getString("heat_lotno"));
                }
                updateLbMas.setObject("lb_is_out", "n");
                updateLbMas.setObject("old_lb_is_out", lbData.getObject("lb_is_out"));
                updateLbMas.setObject("isrp_tpwp", "n");
                updateLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                updateLbMas.setObject("wp_flow_stat", 1);
                updateLbMas.setObject("old_isrp_tpwp", lbData.getObject("isrp_tpwp"));
                updateLbMas.setObject("old_wp_pass_qty", lbData.getObject("wp_pass_qty"));
                updateLbMas.setObject("old_wp_flow_qty", lbData.getObject("wp_flow_qty"));
                updateLbMas.setObject("old_wp_flow_stat", lbData.getObject("wp_flow_stat"));
                updateLbMas.setObject("old_mo_code", lbData.getObject("mo_code"));
                updateLbMas.setObject("old_org_code", lbData.getObject("org_code"));
                updateLbMas.setObject("old_lb_code", lbData.getObject("lb_code"));
                mesMoLbMasList.add(updateLbMas);
                //无废处理
                if (lbRow.notExistsOrIsEmpty("scrap_type")) {
                    String lbwpId = uuidHelper.next();

                    DataRow lbLog = new DataRowImpl();
                    lbLog.setObject("org_code", lbData.getObject("org_code"));
                    lbLog.setObject("mo_code", lbData.getObject("mo_code"));
                    lbLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("lbwp_id", lbwpId);
                    lbLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbLog.setObject("lbtype_code", lbData.getObject("lbtype_code"));
                    lbLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbLog.setObject("wp_code", params.getObject("wp_code"));
                    lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    if (3 == lbRow.getInt("qlty_stat")) {
                        lbLog.setObject("wp_rs", 0);
                        //scrap_type 0废品 1 入库 2入原料仓 3转质检
                        if (lbRow.existsAndNotEmpty("scrap_type")) {
                            lbLog.setObject("ng_judge_type", 3);
                        } else {
                            lbLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbLog.setObject("wp_rs", 1);
                    }
                    lbLog.setObject("is_tf_lb", lbData.getObject("is_tf_lb"));
                    lbLog.setObject("src_lb_code", lbData.getObject("lb_code"));
                    lbLog.setObject("src_lb_type", 1);
                    if ("y".equals(isCmp)) {
                        updateLb.setObject("is_wp_cmp", "y");
                    } else {
                        updateLb.setObject("is_wp_cmp", "n");
                    }
                    updateLb.setObject("old_is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    lbLog.setInt("wp_flow_stat", 1);
                    // Each label of the second pass gets its own bat_lbwp_id, while all first-pass
                    // rows share batLbwpId.
                    lbLog.setObject("bat_lbwp_id", uuidHelper.next());
                    lbLog.setObject("lbwp_pbdate", curDate);
                    lbLog.setObject("lbwp_pedate", curDate);

                    //插入lwb lpn记录 mes_mo_lbwp
                    masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);
                    updateLb.setObject("lbwp_id", lbwpId);

                    updateLb.setObject("old_lbwp_id", lbData.getObject("lbwp_id"));
                    //插入lbwp lpn汇总记录 mes_mo_lbwp_mas
                    DataRow lbMasLog = new DataRowImpl();
                    lbMasLog.setObject("lbwp_id", lbwpId);
                    lbMasLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                    lbMasLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                    lbMasLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                    lbMasLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                    lbMasLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                    lbMasLog.setObject("check_stat", 3);
                    masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);

                    //生成对应lwbp sub lpn记录
                    DataRow lbSubLog = new DataRowImpl();
                    String lbSubId = uuidHelper.next();
                    lbSubLog.setObject("org_code", params.getObject("org_code"));
                    lbSubLog.setObject("mo_code", params.getObject("mo_code"));
                    lbSubLog.setObject("lb_code", lbData.getObject("lb_code"));
                    lbSubLog.setObject("lb_qty", lbData.getObject("lb_qty"));
                    lbSubLog.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
                    lbSubLog.setObject("wp_code", params.getObject("wp_code"));
                    lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
                    lbSubLog.setObject("lbwp_id", lbwpId);
                    lbSubLog.setObject("lbwp_sub_id", lbSubId);
                    lbSubLog.setObject("lbwp_pbdate", curDate);
                    lbSubLog.setObject("lbwp_pedate", curDate);
                    if (3 == lbRow.getInt("qlty_stat")) {
                        lbSubLog.setObject("wp_rs", 0);
                        //scrap_type 0废品 1 入库 2入原料仓 3转质检
                        //常规日志中 只记录废品判定
                        if (lbRow.existsAndNotEmpty("scrap_type")) {
                            lbSubLog.setObject("ng_judge_type", 3);
                        } else {
                            lbSubLog.setObject("ng_judge_type", 1);
                        }
                    } else {
                        lbSubLog.setObject("wp_rs", 1);
                    }
                    lbSubLog.setObject("wp_flow_stat", 1);
                    // is_wp_cmp comes from the label row as read before this report, not from
                    // wp_is_cmp.
                    lbSubLog.setObject("is_wp_cmp", lbData.getObject("is_wp_cmp"));
                    lbSubLog.setObject("lbwp_pass_qty", lbRow.getNumeric("lbwp_pass_qty"));
                    lbSubLog.setObject("lbwp_iw_qty", lbRow.getNumeric("lbwp_iw_qty"));
                    lbSubLog.setObject("lbwp_pw_qty", lbRow.getNumeric("lbwp_pw_qty"));
                    lbSubLog.setObject("lbwp_qc_qty", lbRow.getNumeric("lbwp_qc_qty"));
                    lbSubLog.setObject("lbwp_bad_qty", lbRow.getNumeric("lbwp_bad_qty"));
                    lbSubLog.setObject("check_stat", 1);
                    masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);
                }
            }
        }
        // Batched writes run after both passes and are skipped for empty lists. The mes_mo_lb and
        // mes_mo_lb_mas updates go first, then the mes_mo_lbwp, mes_mo_lbwp_mas and
        // mes_mo_lbwp_sub inserts, then the split rows.
        if (mesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbList);
        }
        if (mesMoLbMasList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", mesMoLbMasList);
        }
        if (mesMoLbWpList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbWpList);
        }
        if (mesMoLbWpMasList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_mas", mesMoLbWpMasList);
        }
        if (mesMoLbWpSubList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_sub", mesMoLbWpSubList);
        }
        if (splitList.size() > 0) {
            masterDaoHelper.insertTable("mas_mo_lbwp_split", splitList);
        }
        // moInfo and wpInfo are put on params before updateWpProgByLb and the stock-in check
        // receive it.
        params.setObject("mo_info", moInfo);
        params.setObject("wp_info", wpInfo);
        updateWpProgByLb(params, wpInfo);
        //工序完成且自动入库时，生成入库单
        if ("y".equals(isCmp) && "y".equals(isMoSin)) {
            masReportWorkPublicFunService.moInStoreCheck(params);
            String tpSql = "select * from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" +
                    "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
            // The template is read again after moInStoreCheck. If it is now missing, or auto_in is
            // no longer "y", the method returns, but the label writes above remain.
            DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
            if (null == tpInfo) {
                return;
            }
            //非自动入库的不走下述逻辑
            if (!"y".equals(tpInfo.getString("auto_in"))) {
                return;
            }
            DataTable lbList = (DataTable) params.getObject("lb_list", DataTable.class);
            List<String> lbs = new ArrayList<String>(16);
            for (int i = 0; i < lbList.size(); i++) {
                lbs.add(lbList.get(i).getString("lb_code"));
            }
            //自动入库时，获取配置中的入库仓库号
            String storeCode = "";
            if ("y".equals(tpInfo.getString("auto_in"))) {
                storeCode = tpInfo.getString("autoin_store_code");
            }


            // The phase parameter mesp0102 of the order's phase becomes ro_type_code of the
            // stock-in header.
            String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"), moInfo.getString("phase_code"), "mesp0102", false);
            //自动生成入库单号MES_MO_SIN_CODE
            DataRow code = new DataRowImpl();
            code.setString("org_code", params.getString("org_code"));
            code.setString("dn_rule_code", "MES_MO_SIN_CODE");
            // One stock-in number is drawn per call from the MES_MO_SIN_CODE rule. Every
            // mes_mo_sin_lb row and the mes_mo_sin header share it.
            String sinCode = bsService.createCode(code);
            BigDecimal sumQty = BigDecimal.ZERO;
            // Only labels without src_lb_code go into the stock-in note, NG ones included. sumQty
            // is the sum of their lb_qty. Example: labels of 5, 5 and 2.5 without src_lb_code,
            // plus one with it, give 12.5.
            for (int i = 0; i < jobLbList.size(); i++) {

                DataRow jobLbRow = jobLbList.get(i);

                if (!jobLbRow.existsAndNotEmpty("src_lb_code")) {
                    DataRow sinLb = new DataRowImpl();
                    sinLb.setObject("org_code", params.getObject("org_code"));
                    sinLb.setObject("sin_code", sinCode);
                    sinLb.setObject("lb_code", jobLbRow.getObject("lb_code"));
                    sinLb.setObject("lb_qty", jobLbRow.getObject("lb_qty"));
                    sinLb.setObject("lbtype_code", jobLbRow.getObject("lbtype_code"));
                    sinLb.setObject("lb_lpn_type", 1);
                    sinLb.setObject("sku_code", jobLbRow.getObject("sku_code"));
                    // wp_rs here is whatever the request row carries, not the value computed for
                    // mes_mo_lb.
                    sinLb.setObject("wp_rs", jobLbRow.getObject("wp_rs"));
                    sinLb.setObject("mo_code", jobLbRow.getObject("mo_code"));
                    masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
                    sumQty = NumberUtils.add(sumQty, jobLbRow.getNumeric("lb_qty"));
                }


            }
            DataRow sinInfo = new DataRowImpl();
            sinInfo.setObject("org_code", params.getObject("org_code"));
            sinInfo.setObject("sin_code", sinCode);
            sinInfo.setObject("mo_code", params.getObject("mo_code"));
            // The stock-in user is the user of the current request, not scfm_stat_by from params.
            sinInfo.setObject("sin_user", requestHelper.getUser().getUserCode());
            sinInfo.setObject("sin_date", curDate);
            sinInfo.setObject("sin_lb_qty", sumQty);
            sinInfo.setObject("ro_type_code", mesp0102);
            sinInfo.setObject("store_code", storeCode);
            sinInfo.setObject("sin_stat", 1);
            masterDaoHelper.insertTable("mes_mo_sin", sinInfo);

        }


    }
}
