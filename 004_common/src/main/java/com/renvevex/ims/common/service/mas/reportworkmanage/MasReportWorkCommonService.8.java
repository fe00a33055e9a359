package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class MasReportWorkCommonService extends BaseService {

    /**
     * Returns the month as 1 to 12, read in the default time zone.
     */
    private static final int getMonthFromDate(final Date date) {
        Calendar calendar = Calendar.getInstance();//获得一个日历 
        calendar.setTime(date);//设置日期,月份是从0月开始计算   
        return calendar.get(Calendar.MONTH) + 1;
    }

    private static final int getDayFromDate(final Date date) {
        Calendar calendar = Calendar.getInstance();//获得一个日历 
        calendar.setTime(date);//设置日期
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 报工 更新bs_mo_prog_wp
     *
     * @param lbReportPrams
     * @param wpInfo
     */
    private void updateWpProgByLb(DataRow lbReportPrams, DataRow wpInfo) {
        DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
        BigDecimal wpTqtys = BigDecimal.ZERO, wpFlqtys = BigDecimal.ZERO, wpFpsqtys = BigDecimal.ZERO, wpPsqtys = BigDecimal.ZERO,
                wpNgqtys = BigDecimal.ZERO, wpScqtys = BigDecimal.ZERO;
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        //更新bs_mo_prog_wp
        DataRow oldBsMoProgWpDataRow = null;
        if (wpInfo.existsAndNotNull("bs_mo_prog_wp")) {
            oldBsMoProgWpDataRow = (DataRow) wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        } else {
            // With no cached row on wpInfo, this takes the row with the highest seq for this work
            // process.
            String sql = "select * from bs_mo_prog_wp\n" +
                    "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = \n" +
                    "(select max(seq)from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id)";
            oldBsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
        }
        // A wu_code of "-" is treated as unset and is not carried over.
        if (oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code") && !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))) {
            dataRow.setString("wu_code", oldBsMoProgWpDataRow.getString("wu_code"));
        }
        String sql = "select * from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        // Re-reads the progress row by org_code, mo_code and seq, taking the parameters from the
        // row found above, so the update starts from current stored totals.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);
        moInfo.getNumeric("p_qty");
        List<DataRow> finalLbList = (List) lbReportPrams.getObject("final_lb_list", List.class);
        // With no labels, nothing is written, though the reads above have already run.
        if (finalLbList.size() < 1) {
            return;
        }
        List<String> lbCodeList = finalLbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        dataRow.setObject("lb_code", lbCodeList);
        sql = "select * from mes_mo_lbcl_dt mmld\n" +
                " left join mes_mo_lbcl mml on mml.lbcl_id = mmld.lbcl_id\n" +
                " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) and cl_mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoLbclDtDtos = dataTable.getRows();
        Boolean isExistLbCl;
        for (DataRow finalLb : finalLbList) {
            isExistLbCl = false;
            // A label counts toward fpsqty only when it has no mes_mo_lbcl_dt row for this work
            // process.
            List<DataRow> temp = mesMoLbclDtDtos.stream().filter(m -> m.getString("lb_code").equals(finalLb.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                isExistLbCl = true;
            }
            if ("y".equals(wpInfo.getString("is_retest"))) {
                // Worked example, one label with pass 8, bad 2, iw 1, pw 1: normal gives tqty 8,
                // flqty 12, psqty 8, ngqty 2, scqty 2; retest gives tqty 10, psqty 10, ngqty 0.
                wpTqtys = NumberUtils.add(wpTqtys, finalLb.getNumeric("lbwp_pass_qty"), finalLb.getNumeric("lbwp_bad_qty"));//复测
            } else {
                wpTqtys = NumberUtils.add(wpTqtys, finalLb.getNumeric("lbwp_pass_qty"));//正常工艺
            }
            wpFlqtys = NumberUtils.add(wpFlqtys, finalLb.getNumeric("lbwp_iw_qty"), finalLb.getNumeric("lbwp_pw_qty"), finalLb.getNumeric("lbwp_pass_qty"), finalLb.getNumeric("lbwp_bad_qty"));
            if (!isExistLbCl) {
                wpFpsqtys = NumberUtils.add(wpFpsqtys, finalLb.getNumeric("lbwp_pass_qty"));
            }
            if ("y".equals(wpInfo.getString("is_retest"))) {
                wpPsqtys = NumberUtils.add(wpPsqtys, finalLb.getNumeric("lbwp_pass_qty"), finalLb.getNumeric("lbwp_bad_qty"));//复测
            } else {
                wpPsqtys = NumberUtils.add(wpPsqtys, finalLb.getNumeric("lbwp_pass_qty"));//正常工艺
            }
            if (!"y".equals(wpInfo.getString("is_retest"))) {
                wpNgqtys = NumberUtils.add(wpNgqtys, finalLb.getNumeric("lbwp_bad_qty"));
            }
            wpScqtys = NumberUtils.add(wpScqtys, finalLb.getNumeric("lbwp_iw_qty"), finalLb.getNumeric("lbwp_pw_qty"));
        }
        //更新bs_mo_prog_wp
        DataRow updateMoProgWp = DataRowImpl.create();
        // The old_ values hold the row as read, paired with each new value passed to updateTable.
        updateMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        // The begin time is set only while empty; the end time below always moves to the server
        // time.
        if (bsMoProgWpDataRow.existsAndIsEmpty("wp_tbdate")) {
            updateMoProgWp.setObject("old_wp_tbdate", bsMoProgWpDataRow.getObject("wp_tbdate"));
            updateMoProgWp.setDate("wp_tbdate", masterDaoHelper.getServerDateTime());
        }
        updateMoProgWp.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
        updateMoProgWp.setDate("wp_tedate", masterDaoHelper.getServerDateTime());
        //补报工(workType=9)
        if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9) {
            // For type 9, the reported begin time replaces a null stored begin time, overriding
            // the server time set above.
            if (bsMoProgWpDataRow.existsAndIsNull("wp_tbdate")) {
                updateMoProgWp.setObject("old_wp_tbdate", bsMoProgWpDataRow.getObject("wp_tbdate"));
                updateMoProgWp.setDate("wp_tbdate", wpInfo.getDate("lbwp_pbdate"));
            }
            if (bsMoProgWpDataRow.existsAndIsNull("wp_tedate")) {
                updateMoProgWp.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
                updateMoProgWp.setDate("wp_tedate", wpInfo.getDate("lbwp_pedate"));
            } else if (bsMoProgWpDataRow.existsAndNotNull("wp_tedate")) {
                Date wpTedate = bsMoProgWpDataRow.getDate("wp_tedate");
                // The stored end time only moves later, never earlier; lbwp_pedate must be present
                // here.
                if (wpInfo.getDate("lbwp_pedate").getTime() > wpTedate.getTime()) {
                    updateMoProgWp.setObject("old_wp_tedate", bsMoProgWpDataRow.getObject("wp_tedate"));
                    updateMoProgWp.setDate("wp_tedate", wpInfo.getDate("lbwp_pedate"));
                }
            }
        }
        updateMoProgWp.setObject("old_mo_tpwp_id", bsMoProgWpDataRow.getObject("mo_tpwp_id"));
        updateMoProgWp.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        updateMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
        // Each total is added to the stored value, so reporting the same labels twice counts them
        // twice.
        updateMoProgWp.setNumeric("wp_tqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_tqty"), wpTqtys));
        updateMoProgWp.setObject("old_wp_flqty", bsMoProgWpDataRow.getObject("wp_flqty"));
        updateMoProgWp.setNumeric("wp_flqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_flqty"), wpFlqtys));
        updateMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
        updateMoProgWp.setNumeric("wp_fpsqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wpFpsqtys));
        updateMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
        updateMoProgWp.setNumeric("wp_psqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_psqty"), wpPsqtys));
        updateMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
        updateMoProgWp.setNumeric("wp_ngqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wpNgqtys));
        updateMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        updateMoProgWp.setNumeric("wp_scqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"), wpScqtys));
        masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);
    }

    /**
     * 更新bs_mo_prog
     *
     * @param lbReportPrams
     */
    private void updateMoProgByLb(DataRow lbReportPrams) {
        DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) lbReportPrams.getObject("wp_info", DataRow.class);
        List<DataRow> finalLbList = (List) lbReportPrams.getObject("final_lb_list", List.class);
        if (finalLbList.size() < 1) {
            return;
        }
        Boolean update = false;
        BigDecimal tQty = BigDecimal.ZERO, scrapQty = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            tQty = NumberUtils.add(tQty, finalLb.getNumeric("lbwp_pass_qty"));
            scrapQty = NumberUtils.add(scrapQty, finalLb.getNumeric("lbwp_iw_qty"), finalLb.getNumeric("lbwp_pw_qty"));
        }
        String sql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
        DataTable bsMoProgDbTable = masterDaoHelper.select(sql, moInfo);
        // Takes the row with the highest seq; at least one bs_mo_prog row must exist for the
        // order.
        DataRow bsMoProgDb = bsMoProgDbTable.get(0);
        DataRow updateMoProg = DataRowImpl.create();
        //更新bs_mo_prog
        updateMoProg.setObject("old_org_code", bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code", bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq", bsMoProgDb.getObject("seq"));
        // Output quantity and last-process dates change only when this is the last work process.
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {
            updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
            updateMoProg.setNumeric("t_qty", NumberUtils.add(bsMoProgDb.getNumeric("t_qty"), tQty));
            if (bsMoProgDb.existsAndIsEmpty("lw_bdate")) {
                updateMoProg.setObject("old_lw_bdate", bsMoProgDb.getObject("lw_bdate"));
                updateMoProg.setDate("lw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setObject("old_lw_edate", bsMoProgDb.getObject("lw_edate"));
            updateMoProg.setDate("lw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        if (NumberUtils.greater(scrapQty, BigDecimal.ZERO)) {
            //当前批次有报废数就可以更新
            updateMoProg.setObject("old_scrap_qty", bsMoProgDb.getObject("scrap_qty"));
            // scrap_qty is set to this batch's iw plus pw total, not added to the stored value.
            updateMoProg.setNumeric("scrap_qty", scrapQty);
            update = true;
        }
        // First-process begin time is set once; its end time moves to the server time on every
        // report.
        if (wpInfo.existsAndNotEmpty("is_first_wp") && "y".equals(wpInfo.getString("is_first_wp"))) {
            if (bsMoProgDb.existsAndIsEmpty("fw_bdate")) {
                updateMoProg.setObject("old_fw_bdate", bsMoProgDb.getObject("fw_bdate"));
                updateMoProg.setDate("fw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setObject("old_fw_edate", bsMoProgDb.getObject("fw_edate"));
            updateMoProg.setDate("fw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        // The row is written only when at least one field was changed above.
        if (update) {
            masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);
        }
    }
}
