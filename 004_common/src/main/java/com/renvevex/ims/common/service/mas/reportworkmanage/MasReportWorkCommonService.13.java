package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportWorkCommonService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * 获取工作包当前生产信息
     *
     * @param lbReportPrams：重要参数
     */
    @Deprecated
    private void getWpPorgInfo(DataRow moInfo, DataRow wpInfo, DataRow lbInfo, DataRow lbReportPrams) {
        // Any isrp_tpwp other than exactly "y", including a missing one, takes this branch.
        if (!"y".equals(lbInfo.getString("isrp_tpwp"))) {
            // 非转外返工时获取工作单元信息
            this.getWorkInfo(moInfo, wpInfo, lbInfo, lbReportPrams);
            DataRow params = new DataRowImpl();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setString("wp_code", wpInfo.getString("wp_code"));
            // --获取工序当前进度
            DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ?
                    lbReportPrams.getObject("wu_info", DataRow.class) : null;
            // Passes a wu_code only when wu_info exists and carries a non-empty wu_code; otherwise
            // passes null.
            this.getWpProg(moInfo, wpInfo, wuInfo != null && wuInfo.existsAndNotEmpty("wu_code")
                    ?  wuInfo.getString("wu_code") : null);
        }
    }

    /**
     * 转外返报工完成后更新工序进度
     * 更新bs_mo_prog_wp的wp_scqty和bs_mo_prog的scrap_qty
     * @param lbReportPrams:包含mo_info，lbwp_iw_qty，lbwp_pw_qty
     * @param wpInfo:包含mo_tpwp_id，可带bs_mo_prog_wp信息
     */
    @Deprecated
    public void updateWpProgByWhenIsRpTpwp(DataRow lbReportPrams, DataRow wpInfo){
        DataRow moInfo = lbReportPrams.getObject("mo_info",DataRow.class);
        //已报工数（正品数）
        BigDecimal lbwpIwQty = lbReportPrams.getNumeric("lbwp_iw_qty");
        //已报工数（不良数）
        BigDecimal lbwpPwQty = lbReportPrams.getNumeric("lbwp_pw_qty");
        //iwAndPwQty：正品数加不良数
        BigDecimal iwAndPwQty = NumberUtils.add(lbwpIwQty,lbwpPwQty);

        //bs_mo_prog_wp表查询参数
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",moInfo.getString("org_code"));
        dataRow.setString("mo_code",moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        DataRow oldBsMoProgWpDataRow = null;
        if(wpInfo.existsAndNotNull("bs_mo_prog_wp")){
            oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp",DataRow.class);
        }else {
            //查询当前要更新的bs_mo_prog_wp数据
            String sql = "select * from bs_mo_prog_wp\n" +
                    "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = \n" +
                    "(select max(seq)from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id)";
            oldBsMoProgWpDataRow = masterDaoHelper.selectOne(sql,dataRow);

        }
        //wu_code
        if(oldBsMoProgWpDataRow.existsAndNotEmpty("wu_code")&& !"-".equals(oldBsMoProgWpDataRow.getString("wu_code"))){
            dataRow.setString("wu_code",oldBsMoProgWpDataRow.getString("wu_code"));
        }

        //按seq重新查询bs_mo_prog_wp数据
        String sql = "select * from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:seq";
        // Re-reads the row by org_code, mo_code and seq taken from the row found above, so a
        // bs_mo_prog_wp row passed in on wpInfo is refreshed before its quantity is incremented.
        DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql,oldBsMoProgWpDataRow);

        //更新bs_mo_prog_wp
        DataRow updateMoProgWp = DataRowImpl.create();
        // The old_ fields hold the row's key and the quantity as read, next to the new wp_scqty
        // value.
        updateMoProgWp.setObject("old_org_code",bsMoProgWpDataRow.getObject("org_code"));
        updateMoProgWp.setObject("old_mo_code",bsMoProgWpDataRow.getObject("mo_code"));
        updateMoProgWp.setObject("old_seq",bsMoProgWpDataRow.getObject("seq"));
        updateMoProgWp.setObject("old_wp_scqty",bsMoProgWpDataRow.getObject("wp_scqty"));
        // Adds good plus defective quantity to wp_scqty, e.g. wp_scqty 10 with lbwp_iw_qty 5 and
        // lbwp_pw_qty 2 becomes 17.
        updateMoProgWp.setNumeric("wp_scqty",NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"),iwAndPwQty));
        masterDaoHelper.updateTable("bs_mo_prog_wp",updateMoProgWp);

        //查询bs_mo_prog最新数据
        String moSql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
        DataTable bsMoProgDbTable = masterDaoHelper.select(moSql,moInfo);
        // The query sorts by seq descending, so the first row is the latest progress record of the
        // order.
        DataRow bsMoProgDb = bsMoProgDbTable.get(0);

        //更新bs_mo_prog
        DataRow updateMoProg = DataRowImpl.create();
        updateMoProg.setObject("old_org_code",bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code",bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq",bsMoProgDb.getObject("seq"));
        updateMoProg.setObject("old_scrap_qty",bsMoProgDb.getObject("scrap_qty"));
        // scrap_qty grows by the same good-plus-defective sum as wp_scqty, not by the defective
        // count alone.
        updateMoProg.setNumeric("scrap_qty",NumberUtils.add(bsMoProgDb.getNumeric("scrap_qty"),iwAndPwQty));
        masterDaoHelper.updateTable("bs_mo_prog",updateMoProg);
    }

    /**
     * 获取关联工作包
     */
    @Deprecated
    public List<DataRow> getRelationWps(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"mo_info", "wp_info", "cur_lbs"}, 3L);
        this.checkHelper.checkParams(params, new String[]{"mo_tpstrus"}, 1L);
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        List<DataRowImpl> tpstruList = params.getObject("mo_tpstrus", List.class);

        List<DataRow> relationWps = new ArrayList<>();
        //获取前面未采集的工作包
        List<DataRowImpl> prevNotClctWps = null;
        try {
            prevNotClctWps = this.masLbScanCheckService.getPrevNotClctWps(0, moInfo.getString("mo_code"),
                    wpInfo.getString("wp_code"), "y", tpstruList);
        } catch (BusinessException e) {
            // A BusinessException here leaves the list null, so only the current package and any
            // following ones are returned.
            e.printStackTrace();
        }
        if (prevNotClctWps != null && prevNotClctWps.size() > 0) {
            // Walks the list backwards, so the earlier uncollected packages enter relationWps in
            // the reverse of the order they were returned, ahead of the current package.
            for (int i = prevNotClctWps.size() - 1; i >= 0; i--) {
                relationWps.add(prevNotClctWps.get(i));
            }
        }
        relationWps.add(wpInfo);
        //如果是最后一个工序，带出后面未采集的工作包
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {
            List<DataRowImpl> nextWps = this.masLbScanCheckService.getNextNotClctWps(0, moInfo.getString("mo_code"),
                    wpInfo.getString("wp_code"), "y", tpstruList);
            if (nextWps != null && nextWps.size() > 0) {
                for (DataRow wp : nextWps) {
                    relationWps.add(wp);
                }
            }
        }

        //一般不良跟随子板反工的情况,去除子板对应的工作包
        if (params.existsAndNotEmpty("lb_track_wp_info")) {
            DataRow lbTrackWpDataRow = params.getObject("lb_track_wp_info", DataRow.class);
            // Removes only the first package whose mo_tpwp_id matches, then stops.
            for (Iterator<DataRow> iterator = relationWps.iterator(); iterator.hasNext(); ) {
                DataRow bsMoTpwpDataRow = iterator.next();
                if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(lbTrackWpDataRow.getString("mo_tpwp_id"))) {
                    iterator.remove();
                    break;
                }
            }
            //一次合板跟随子板反工的情况,需要去除本次合板对应的母子板的子板工位
            if (params.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                DataRow spareLbTrackWpDataRow =params.getObject("lb_track_wp_info", DataRow.class);
                for (Iterator<DataRow> iterator = relationWps.iterator(); iterator.hasNext(); ) {
                    DataRow bsMoTpwpDataRow = iterator.next();
                    if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(spareLbTrackWpDataRow.getString("mo_tpwp_id"))) {
                        iterator.remove();
                        break;
                    }
                }
            }
            // Both branches return the same list; the lb_track_wp_info branch has already removed
            // matching packages.
            return relationWps;
        } else {
            return relationWps;
        }
    }
}
