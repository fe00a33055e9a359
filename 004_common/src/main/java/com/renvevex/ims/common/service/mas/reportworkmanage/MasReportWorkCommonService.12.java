package com.renvevex.ims.common.service.mas.reportworkmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MasReportWorkCommonService extends BaseService {

    // Validate same-batch labels against work unit, device and job detail, and check the work package quantity limit.
    private void checkBatLb(DataRow lbReportPrams, DataRow lbInfo, List<DataRow> lbList) {
        DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
        // Work unit, device and job detail are optional; a null one disables its comparison.
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? lbReportPrams.getObject("wu_info", DataRow.class) : null;
        DataRow devInfo = lbReportPrams.existsAndNotNull("dev_info") ? lbReportPrams.getObject("dev_info", DataRow.class) : null;
        DataRow moJobDtInfo = lbReportPrams.existsAndNotNull("mo_job_dt_info") ? lbReportPrams.getObject("mo_job_dt_info", DataRow.class) : null;
        // is_wp_out is reset on every call, while a caller-supplied is_bat_exec is kept and
        // defaults to "n" only when absent or empty.
        lbReportPrams.setString("is_wp_out", "n");
        if (lbReportPrams.notExistsOrIsEmpty("is_bat_exec")) {
            lbReportPrams.setString("is_bat_exec", "n");
        }

        DataTable batLbList = getBatLbList(lbReportPrams);

        // When there are no same-batch labels, none of the checks run, including the quantity
        // limit, and lbList is left unchanged.
        if (batLbList != null && !batLbList.isEmpty()) {
            for (DataRowImpl batLbInfo : batLbList.getRows()) {
                // Only labels with lb_stat 1 or a non-empty cur_wvalue are compared against work
                // unit, device and job detail; other labels are still counted in the totals below.
                if (batLbInfo.getInt("lb_stat") != 1 && !batLbInfo.existsAndNotEmpty("cur_wvalue")) {
                    continue;
                }
                String lbwpSql = "select mes_mo_lbwp_sub.wu_code ,mes_mo_lbwp_sub.dev_code \n"
                    + "from mes_mo_lbwp_sub where org_code =:org_code and lb_code =:lb_code and lbwp_id =:lbwp_id\n";
                DataRow lbWpInfo = masterDaoHelper.selectOne(lbwpSql, batLbInfo);
                if (lbWpInfo != null) {
                    // A mismatch is raised only when both sides are present; an empty code on the
                    // label's sub record or an absent context value skips the comparison.
                    if (lbWpInfo.existsAndNotEmpty("wu_code") && wuInfo != null
                        && !lbWpInfo.getString("wu_code").equals(wuInfo.getString("wu_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat(
                            "mas.msg.0945", new Object[] {messageHelper.getColumn("wu_code"),
                                wuInfo.getString("wu_code"), batLbInfo.getString("lb_grp"),
                                batLbInfo.getString("lb_code"), messageHelper.getColumn("wu_code"),
                                lbWpInfo.getString("wu_code")}));
                    }
                    if (lbWpInfo.existsAndNotEmpty("dev_code") && devInfo != null
                        && !lbWpInfo.getString("dev_code").equals(devInfo.getString("dev_code"))) {
                        throw new BusinessException(
                            messageHelper
                                .getAsFormat("mas.msg.0945", new Object[] {messageHelper.getColumn("dev_code"),
                                    devInfo.getString("dev_code"), batLbInfo.getString("lb_grp"),
                                    batLbInfo.getString("lb_code"), messageHelper.getColumn("dev_code"),
                                    lbWpInfo.getString("dev_code")}));
                    }
                    if (lbWpInfo.existsAndNotEmpty("mo_job_dt_code") && moJobDtInfo != null
                        && !lbWpInfo.getString("mo_job_dt_code").equals(moJobDtInfo.getString("mo_job_dt_code"))) {
                        throw new BusinessException(
                            messageHelper.getAsFormat("mas.msg.0945", new Object[] {
                                messageHelper.getColumn("mo_job_dt_code"), moJobDtInfo.getString("mo_job_dt_code"),
                                batLbInfo.getString("lb_grp"), batLbInfo.getString("lb_code"),
                                messageHelper.getColumn("mo_job_dt_code"), lbWpInfo.getString("mo_job_dt_code")}));
                    }
                }
            }
            // Remaining qty of other active labels on this work package
            BigDecimal usedQty = BigDecimal.ZERO;
            DataRow useParams = new DataRowImpl();
            // Sums remaining quantity (lb_qty minus wp_pass_qty) of active labels on this work
            // package; yields null when no row matches, so usedQty then stays zero.
            String useQtySql = "select sum(lb.lb_qty-m.wp_pass_qty) used_qty from mes_mo_lb lb \n"
                + "join mes_mo_lb_mas m on lb.org_code =m.org_code and lb.lb_code =m.lb_code and lb.mo_code =m.mo_code \n"
                + "join mes_mo_lbwp_sub s on s.lbwp_id =lb.lbwp_id \n" + "where lb.mo_tpwp_id =:mo_tpwp_id and m.lb_stat =1 \n"
                + "and lb.lb_code not in (:lb_codes)\n";
            // The batch labels and the current label are excluded from used_qty because their
            // remaining quantity is already counted in total below; adding them here would count
            // them twice.
            List<String> lbCodeList = batLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
            lbCodeList.add(lbInfo.getString("lb_code"));
            useParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            useParams.setObject("lb_codes", lbCodeList);
            DataRow useRow = masterDaoHelper.selectOne(useQtySql, useParams);
            if (useRow != null && useRow.existsAndNotNull("used_qty")) {
                usedQty = useRow.getNumeric("used_qty");
            }
            // Get wp max qty and real qty
            BigDecimal wpQuantityLimit = BigDecimal.ZERO;
            if (wpInfo.existsAndNotNull("wp_quantity_limit")) {
                wpQuantityLimit = wpInfo.getNumeric("wp_quantity_limit");
            }
            BigDecimal wpTqty = BigDecimal.ZERO;
            if (wpInfo.existsAndNotNull("wp_total_pqty")) {
                wpTqty = wpInfo.getNumeric("wp_total_pqty");
            }
            // Current batch qty
            BigDecimal qty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
            // All related batch qty except current
            BigDecimal otherLbQty =
                batLbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"), BigDecimal.ZERO))
                    .map(o -> o.getNumeric("lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // All related batch pass qty
            BigDecimal otherLbPassQty =
                batLbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("wp_pass_qty"), BigDecimal.ZERO))
                    .map(o -> o.getNumeric("wp_pass_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Remaining qty other
            BigDecimal subTotal = NumberUtils.subtract(otherLbQty, otherLbPassQty);
            // Total qty
            BigDecimal total = NumberUtils.add(subTotal, qty);
            // Expected qty (wp total qty + qty of other active labels + current total batch qty)
            BigDecimal wpEptQty = NumberUtils.add(wpTqty, usedQty, total);
            // A missing or zero wp_quantity_limit means no limit is enforced.
            if (wpQuantityLimit != null && NumberUtils.greater(wpQuantityLimit, BigDecimal.ZERO)
                && NumberUtils.greater(wpEptQty, wpQuantityLimit)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0732",
                    new Object[] {wpInfo.getString("wp_code"), wpEptQty, wpQuantityLimit}));
            }
            // Each batch label is validated through checkHelper and appended to the caller's
            // lbList; the current label is not added here.
            for (DataRowImpl batLbRow : batLbList.getRows()) {
                DataRow dataRow = checkHelper.checkData("mes_mo_lb", batLbRow, 262144L);
                lbList.add(dataRow);
            }

        }
    }

    private void getQcClInfo(DataRow lbContext, DataRow lbInfo) {
        // No qc check list when isrp_tpwp is set
        if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
            lbContext.setString("is_create_qccl", "n");
            return;
        }

        DataRow wpInfo = lbContext.getObject("wp_info", DataRow.class);
        // Check if qctp exists
        String qctpSql =
            "select qc.qctp_code\n" + "from bs_mo_tpwp_qctp qc \n" + "join qc_qctp_type t on t.qctp_code=qc.qctp_code"
                + " and t.org_code=qc.org_code\n" + "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n"
                + "order by t.qcorder\n";
        DataRow qctpParams = new DataRowImpl();
        qctpParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        qctpParams.setString("org_code", lbInfo.getString("org_code"));
        // First qctp in qc order
        DataRow qctpOne = masterDaoHelper.selectOne(qctpSql, qctpParams);
        // qctp list not empty need qc process
        if (qctpOne != null) {
            lbContext.setString("is_exists_qctp", "y");
        } else {
            // Else do not check qctp
            lbContext.setString("is_exists_qctp", "n");
        }
        // Find qccl
        String qcclSql =
            "select qc_cl.cl_code,qc_cl.is_sts_qc,qc_cl.is_audit from qc_cl_lpn\n" + "inner join qc_cl "
                + "on qc_cl_lpn.org_code =qc_cl.org_code and qc_cl_lpn.cl_code =qc_cl.cl_code\n"
                + "where qc_cl_lpn.lpn =:lb_code and qc_cl.mo_code =:mo_code and qc_cl.cl_stat !=3\n";
        // Binds lb_code and mo_code from the label row; checklists with cl_stat 3 are ignored.
        DataRow clRow = masterDaoHelper.selectOne(qcclSql, lbInfo);
        // Need create qccl
        if (clRow != null) {
            // Get related qctp code related to wp
            if (qctpOne != null) {
                // qccl_info gets a qctp_code only when a qctp is defined for the work package.
                clRow.setString("qctp_code", qctpOne.getString("qctp_code"));
            }
            // The flag is "y" exactly when a matching checklist row is found.
            lbContext.setString("is_create_qccl", "y");
            lbContext.setObject("qccl_info", clRow);
        }
        // Not need create qccl
        else {
            lbContext.setString("is_create_qccl", "n");
        }

    }

    /**
     * 更新结余次数.
     */
    @Deprecated
    private void updateOperatingNumber(DataRow mesWpContext, DataRow wpInfo, String wuCode) {

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The date window from order creation to one day after server time applies only to the
        // tooling query below.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));// 当前时间往后加1天
        // 更新岗位结余量

        String sql = "select l.post_ld_id,l.wu_code,l.this_op_times from mes_mo_post_ld l\n"
            + " where l.org_code =:org_code and l.pstld_stat = 1  and l.mo_code =:mo_code and l.wp_code =:wp_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoPostLdDataRows = dataTable.getRows();
        // Post rows are narrowed to the given work unit only when cal_res_type is 2 and wuCode is
        // non-null; rows with an empty wu_code drop out.
        if (dataTable.isNotEmpty() && moInfo.getInt("cal_res_type") == 2 && wuCode != null) {
            mesMoPostLdDataRows =
                mesMoPostLdDataRows.stream()
                    .filter(m -> !StringUtils.isEmpty(m.getString("wu_code"))
                        && m.getString("wu_code").equals(wuCode))
                    .collect(Collectors.toList());
        }
        List<DataRow> finalLbList = this.getFinalLbListMas(mesWpContext, true);
        if (finalLbList.size() == 0) {
            return;
        }
        // Sum of lb_qty over the reported labels, which is report_work_qty when supplied.
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
        }

        if (mesMoPostLdDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                BigDecimal number = mesMoPostLdDataRow.getNumeric("this_op_times");

                DataRow mesMoPostLdUpdate = DataRowImpl.create();
                // The old_ fields carry the row id and the count as read; only the incremented
                // count is set as the new value.
                mesMoPostLdUpdate.setObject("old_post_ld_id", mesMoPostLdDataRow.getObject("post_ld_id"));
                mesMoPostLdUpdate.setObject("old_this_op_times", mesMoPostLdDataRow.getObject("this_op_times"));
                // longValue drops any fraction, e.g. 10 plus 2.5 stores 12.
                mesMoPostLdUpdate.setLong("this_op_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoPostLdUpdate);

            }
            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_post_ld", updateRecord);
            }

            List<DataRow> mesLbwpPostList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                // One id per label with seq 1..n over the post rows, so each id and seq pair is
                // distinct.
                String lbwpPostId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                    seq += 1;
                    DataRow mesLbwpPostDataRow = DataRowImpl.create();
                    mesLbwpPostDataRow.setString("lbwp_post_id", lbwpPostId);
                    mesLbwpPostDataRow.setLong("seq", seq);
                    mesLbwpPostDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpPostDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpPostDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpPostDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpPostDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    // lbwp_id is linked only for collect work packages.
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpPostDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpPostDataRow.setString("post_ld_id", mesMoPostLdDataRow.getString("post_ld_id"));
                    mesLbwpPostList.add(mesLbwpPostDataRow);
                }
            }

            if (mesLbwpPostList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_post", mesLbwpPostList);
            }
        }

        // 更新工装结余量
        sql = "select l.moeam_inc, l.wu_code, l.this_used_times\n"
            + " from mes_mo_eam l\n"
            + " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.is_rel_mo = 'y' and eam_src = 2 and l.created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoEamDataRows = dataTable.getRows();
        // Unlike the post filter, tooling rows are narrowed whenever wuCode is non-blank and not
        // "-", regardless of cal_res_type.
        if (mesMoEamDataRows.size() > 0 && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoEamDataRows =
                mesMoEamDataRows.stream()
                    .filter(m -> !StringUtils.isEmpty(m.getString("wu_code"))
                        && m.getString("wu_code").equals(wuCode))
                    .collect(Collectors.toList());
        }
        if (mesMoEamDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                BigDecimal number = mesMoEamDataRow.getNumeric("this_used_times");

                DataRow mesMoEamUpdate = DataRowImpl.create();
                mesMoEamUpdate.setObject("old_moeam_inc", mesMoEamDataRow.getObject("moeam_inc"));
                mesMoEamUpdate.setObject("old_this_used_times", mesMoEamDataRow.getObject("this_used_times"));
                mesMoEamUpdate.setLong("this_used_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoEamUpdate);
            }
            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_eam", updateRecord);
            }

            List<DataRow> mesLbwpMtoolList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                // One id per label with seq 1..n over the tooling rows.
                String lbwpMtoolId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                    seq += 1;
                    DataRow mesLbwpMtoolDataRow = DataRowImpl.create();
                    mesLbwpMtoolDataRow.setString("lbwp_mtool_id", lbwpMtoolId);
                    mesLbwpMtoolDataRow.setLong("seq", seq);
                    mesLbwpMtoolDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpMtoolDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpMtoolDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpMtoolDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpMtoolDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpMtoolDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpMtoolDataRow.setLong("moeam_inc", mesMoEamDataRow.getLong("moeam_inc"));
                    mesLbwpMtoolList.add(mesLbwpMtoolDataRow);
                }
            }

            if (mesLbwpMtoolList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_mtool", mesLbwpMtoolList);
            }
        }

    }

    /**
     * 根据当前批次构造报工批次列表，有报工数量时以报工数量作为批次数量.
     */
    @Deprecated
    private List<DataRow> getFinalLbListMas(DataRow lbReportPrams, boolean excludeLbUnknown) {
        List<DataRow> finalLbList = new ArrayList<>();
        DataRow lbInfo = lbReportPrams.getObject("lb_info", DataRow.class);
        DataRow lbData = new DataRowImpl();
        // A separate row is built so that overriding lb_qty leaves lb_info in the context
        // unchanged.
        lbData.addAll(lbInfo);// 复制lbInfo内容到当前行
        if (lbReportPrams.existsAndNotNull("report_work_qty")) {
            lbData.setNumeric("lb_qty", lbReportPrams.getNumeric("report_work_qty"));
        }
        finalLbList.add(lbData);

        // Always returns exactly one row.
        return finalLbList;
    }

    /**
     * 检查工序的工装及岗位上线情况.
     */
    @Deprecated
    public void checkProgWp(DataRow moInfo, DataRow wpInfo) {
        // Cal type 2 with an NG-handling work package skips both tooling and post checks.
        if (moInfo.getInt("cal_res_type") == 2 && "y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            return;
        }
        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = wpInfo.getString("wp_code");
        DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        // Tooling status 1 or 10 counts as loaded; any other status is checked against the
        // required tools.
        if (bsMoProgWpDataRow.getInt("wp_mtld_stat") != 1 && bsMoProgWpDataRow.getInt("wp_mtld_stat") != 10) {
            String sql =
                "select bm.mmd_code, bm.main_mmd_code from bs_mo_mn_mtool bm\n"
                    + " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnMtoolDataTable = masterDaoHelper.select(sql, wpInfo);
            sql =
                "select ml.eam_main_code mmd_code from mes_mo_eam ml\n"
                    + " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.is_rel_mo = 'y' and ml.eam_src = 2";
            DataTable mesMoMtoolLdDataTable = masterDaoHelper.select(sql, wpInfo);
            List<String> mmdCodes = new ArrayList<>();
            // With required tools defined and the status not loaded, this block always throws:
            // 0776 names only the first tool not found in loaded tooling, otherwise 0893. With no
            // required tools the check passes.
            if (bsMoMnMtoolDataTable.isNotEmpty() && bsMoMnMtoolDataTable.size() > 0) {
                List<DataRowImpl> bsMoMnMtoolList = bsMoMnMtoolDataTable.getRows();
                for (DataRow bsMoMnMtoolDataRow : bsMoMnMtoolList) {
                    List<DataRow> findByMnMtool = null;
                    if (mesMoMtoolLdDataTable.isNotEmpty() && mesMoMtoolLdDataTable.size() > 0) {
                        findByMnMtool = mesMoMtoolLdDataTable.stream()
                            .filter(m -> m.getString("mmd_code").contentEquals(bsMoMnMtoolDataRow.getString("mmd_code")))
                            .collect(Collectors.toList());
                    }
                    if (findByMnMtool == null || findByMnMtool.size() < 1) {
                        mmdCodes.add(bsMoMnMtoolDataRow.getString("mmd_code"));
                    }
                }
                if (mmdCodes != null && mmdCodes.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0776",
                        new Object[] {orgCode, moCode, wpCode, mmdCodes.get(0)}));
                }
                throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0893", new Object[] {orgCode, moCode, wpCode}));
            }
        }
        // Post status 1 or 10 counts as loaded; the same rule as tooling applies.
        boolean checkPostBool = bsMoProgWpDataRow.getInt("wp_pstld_stat") != 1
            && bsMoProgWpDataRow.getInt("wp_pstld_stat") != 10;
        if (checkPostBool) {
            String sql = "select bm.ps_code from bs_mo_mn_post bm\n"
                + " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnPostDataTable = masterDaoHelper.select(sql, wpInfo);
            sql = "select ml.ps_code from mes_mo_post_ld ml\n"
                + " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1";
            DataTable mesMoPostLdDataTable = masterDaoHelper.select(sql, wpInfo);
            List<String> psCodes = new ArrayList<>();
            // With required posts defined and the status not loaded, this block always throws: the
            // first missing post code, otherwise the general message.
            if (bsMoMnPostDataTable.isNotEmpty() && bsMoMnPostDataTable.size() > 0) {
                List<DataRowImpl> bsMoMnPostList = bsMoMnPostDataTable.getRows();
                for (DataRow bsMoMnPostDataRow : bsMoMnPostList) {
                    List<DataRow> findByMnPost = null;
                    if (mesMoPostLdDataTable.isNotEmpty() && mesMoPostLdDataTable.size() > 0) {
                        findByMnPost = mesMoPostLdDataTable.stream()
                            .filter(m -> m.getString("ps_code").contentEquals(bsMoMnPostDataRow.getString("ps_code")))
                            .collect(Collectors.toList());
                    }
                    if (findByMnPost == null || findByMnPost.size() < 1) {
                        psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                    }
                }
                if (psCodes != null && psCodes.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0851",
                        new Object[] {orgCode, moCode, wpCode, psCodes.get(0)}));
                }
                throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0852", new Object[] {orgCode, moCode, wpCode}));

            }
        }
    }
}
