/*
 * Loads materials automatically for one reported work process. checkMtrlLd stops early if the kit
 * detail already holds this process. Otherwise it reads the order's material-location rows for the
 * process. It hands each auto_mp-enabled row to masReportAutoMpService once per schedule row that
 * has progress data, then calls autoLd for each row marked for automatic controlled loading.
 * autoLd works out the outstanding quantity and consumes candidate lots in priority order,
 * splitting a lot when it holds more than needed, and feeds each portion through
 * masMaterialCommonService's check-then-save calls. getWpProg picks the latest progress row
 * according to the order's cal_res_type.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.common.service.mas.feedingmanage.MasMaterialCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportAutoLdService extends BaseService {

    @Autowired
    private MasMaterialCommonService masMaterialCommonService;

    @Autowired
    private MasReportAutoMpService masReportAutoMpService;

    /**
     * Used only by autoLd, to split a lot-managed lot so that exactly the outstanding quantity is
     * fed.
     */
    @Autowired
    private MasOnlineSplitService masOnlineSplitService;

    /**
     * 校验物料
     *
     * @param params
     */
    public void checkMtrlLd(DataRow params,DataRow lbReportPrams) {
        // params must carry these five keys. lbReportPrams supplies mo_info, wp_info and
        // wp_prog_info as rows; wu_info is optional.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "mo_tpwp_id", "wp_code"}, 3);
        DataRow moInfo = lbReportPrams.getObject("mo_info",DataRow.class);
        DataRow wpInfo = lbReportPrams.getObject("wp_info",DataRow.class);
        // When wu_info is absent, autoLd later receives wu_code "-", which means no unit filter
        // and no unit preference.
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? lbReportPrams.getObject("wu_info", DataRow.class): null;
        DataRow wpProgInfo = lbReportPrams.getObject("wp_prog_info", DataRow.class);
        // 套包明细中已存在该工序记录时不处理
        String lbclDtSql = "select 1 from mes_mo_lbcl_dt dt\n" +
                "where dt.lb_code =:lb_code and dt.cl_mo_tpwp_id =:mo_tpwp_id\n";
        DataRow lbclDtParams = new DataRowImpl();
        lbclDtParams.setString("lb_code", params.getString("lb_code"));
        lbclDtParams.setString("mo_tpwp_id", params.getString("mo_tpwp_id"));
        // If the kit detail already has a row for this lb_code and process, neither automatic MP
        // nor automatic loading runs.
        if (masterDaoHelper.hasData(lbclDtSql, lbclDtParams)) {
            return;
        }
        // demand_qty gives each location its share of tn_qty_s by dosage: totaldosage sums dosage
        // over all locations of the same material on the order, e.g. tn_qty_s 100 with dosages 2
        // and 3 gives 40 and 60. The wp_code filter sits outside the subquery, so the sum also
        // covers locations on other processes.
        String locSql = "select b.mtrl_code,m.mtrl_name,t.main_code,t.dev_code,t.auto_ld,t.auto_mp,b.dosage\n" +
                ",b.tn_qty_s*t.dosage/t.totaldosage demand_qty,t.sku_code,t.nctl_ld\n" +
                "from bs_mn_mtrl b \n" +
                "join bs_mtrl m on m.mtrl_code =b.mtrl_code \n" +
                "and b.org_code =m.org_code \n" +
                "join (select bm.*,bmm.auto_ld,bmm.auto_mp,\n" +
                "sum(bm.dosage) over(partition by bm.mtrl_code) totaldosage from bs_mo_mtrlloc bm  \n" +
                "join bs_mo_mtrlloc_mas bmm on bm.mtrlloc_id=bmm.mtrlloc_id\n" +
                "where bm.mo_code =:mo_code\n" +
                ") t \n" +
                "on t.mtrl_code=b.mtrl_code and t.mo_code=b.mn_code and t.org_code=b.org_code \n" +
                "where t.wp_code=:wp_code\n" +
                "and b.org_code =:org_code\n";
        DataRow locParams = new DataRowImpl();
        locParams.setString("org_code",params.getString("org_code"));
        locParams.setString("mo_code",params.getString("mo_code"));
        locParams.setString("wp_code",params.getString("wp_code"));
        DataTable locList =masterDaoHelper.select(locSql,locParams);
        for (int i = 0; i < locList.size(); i++) {
            DataRow locRow = locList.get(i);
            // A missing or empty auto_mp counts as enabled; only an explicit value other than "y"
            // skips MP for this row.
            if(!locRow.existsAndNotEmpty("auto_mp")||"y".equals(locRow.getString("auto_mp"))){
                // ①查询生产令工序排程信息
                String schedSql = "select * from bs_mo_sched_wp\n" +
                        "where bs_mo_sched_wp.mo_code =:mo_code and bs_mo_sched_wp.mo_tpwp_id =:mo_tpwp_id\n" +
                        "and bs_mo_sched_wp.org_code =:org_code and bs_mo_sched_wp.is_cancel ='n'\n";
                DataRow schedParams = new DataRowImpl();

                schedParams.setString("mo_code",moInfo.getString("mo_code"));
                schedParams.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
                schedParams.setString("org_code",moInfo.getString("org_code"));
                // Only non-cancelled schedule rows are read; the same query runs again for every
                // location row.
                DataTable schedTable = masterDaoHelper.select(schedSql,schedParams);
                for(DataRowImpl schedRow : schedTable.getRows()){
                    // ②按wu_code查询工序进度信息
                    DataRow wpProg = getWpProg(moInfo, wpInfo, schedRow.getString("wu_code"));
                    // getWpProg returns null only when cal_res_type is neither 1 nor 2, so such
                    // schedules are skipped; for types 1 and 2 a missing progress row throws
                    // instead.
                    if(wpProg==null){
                        continue;
                    }
                    DataRow checkMtrlParams = new DataRowImpl();
                    // Builds a fresh copy of params for each location and unit pair, adding
                    // loc_info, the unit code and its progress row; lbReportPrams is passed on
                    // unchanged.
                    checkMtrlParams.addAll(params);
                    checkMtrlParams.setString("mtrl_code",locRow.getString("mtrl_code"));
                    checkMtrlParams.setObject("loc_info",locRow);
                    checkMtrlParams.setObject("mo_info",lbReportPrams.getObject("mo_info"));
                    checkMtrlParams.setObject("wu_code",schedRow.getObject("wu_code"));
                    checkMtrlParams.setObject("wp_prog_info",wpProg);
                    masReportAutoMpService.autoMp(checkMtrlParams, lbReportPrams);
                }
            }
        }
        // 工序上料状态为10时跳过自动上料
        if(10==wpProgInfo.getInt("wp_ld_stat")){
            // MP above has already run at this point; a loading status of 10 skips only the
            // automatic loading pass.
            return;
        }
        for(int i = 0; i<locList.size(); i++){
            DataRow locInfo = locList.get(i);
            // A row is loaded only if auto_ld is exactly "y" and nctl_ld is exactly "n"; a null in
            // either field skips it.
            if(!"y".equals(locInfo.getString("auto_ld"))|| !"n".equals(locInfo.getString("nctl_ld"))){
                continue;
            }
            DataRow ldParams = new DataRowImpl();
            ldParams.addAll(locInfo);
            ldParams.setString("org_code",moInfo.getString("org_code"));
            ldParams.setString("mo_code",moInfo.getString("mo_code"));
            ldParams.setString("wp_code",wpInfo.getString("wp_code"));
            // "-" means no specific unit: autoLd then sums loaded quantity over all units and
            // ranks lots by process only.
            ldParams.setString("wu_code",wuInfo!=null?wuInfo.getString("wu_code"):"-");
            // The reported process quantity becomes the numerator when autoLd scales demand_qty
            // against the order quantity.
            ldParams.setNumeric("p_qty",wpProgInfo.getNumeric("p_qty"));
            ldParams.setObject("mo_info",moInfo);
            autoLd(ldParams);
        }
    }
    /**
     * 自动上料
     *
     * @param dataRow
     */
    private void autoLd(DataRow dataRow) {
        // Requires the location fields plus the order context set by checkMtrlLd. Feeding happens
        // lot by lot until the outstanding quantity is covered or the candidate lots run out.
        checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "dosage", "p_qty","wu_code"}, 3);
        DataRow moInfo=dataRow.getObject("mo_info",DataRow.class);
        // 查询上料数量
        String ldSql = "select sum(case when ld_stat=3 then ld.used_qty else ld.ld_qty end) ld_qty \n" +
                "from mes_mo_mtrl_ld ld \n" +
                "where mo_code =:mo_code\n" +
                "and wp_code =:wp_code and mtrl_code =:mtrl_code\n" +
                "and ld_stat in (1,2,3)\n";
        // With a real unit code, only that unit's load records count toward the loaded quantity.
        if(dataRow.existsAndNotEmpty("wu_code")&&!"-".equals(dataRow.getString("wu_code"))){
            ldSql+="and wu_code=:wu_code\n";
        }
        BigDecimal ldQty = BigDecimal.ZERO;
        // Records in ld_stat 3 count their used_qty; those in 1 and 2 count their ld_qty.
        DataRow ldQtyRow =  masterDaoHelper.selectOne(ldSql, dataRow);
        if(ldQtyRow!=null){
            ldQty = ldQtyRow.getNumeric("ld_qty");
        }
        // 计算待上料数量,是按生产令总数计算自动上料的
        BigDecimal totalPQty = NumberUtils.divide(NumberUtils.multiply(dataRow.getNumeric("demand_qty"),dataRow.getNumeric("p_qty")),moInfo.getNumeric("p_qty"));
        // 已上料数量不小于需上料数量，返回
        if (NumberUtils.lessEqual(totalPQty,ldQty)) {
            // Target = demand_qty × process p_qty ÷ order p_qty, e.g. 100 × 30 ÷ 60 = 50. If 50 or
            // more is already loaded, nothing is fed.
            return;
        }
        // With a target of 50 and 20 already loaded, 30 remains to be fed.
        BigDecimal needLdQty = NumberUtils.subtract(totalPQty,ldQty);
        // Candidates are lots moved to this order (mn_code_t, lpn_mp_stat 6) or the order's own
        // lots (mn_code, lpn_mp_stat 1). The parentheses keep the OR inside the org and material
        // filters.
        String sql = "select b.*  \n" +
                "  from bs_mn_lpn  b\n" +
                "  where org_code=:org_code and (mn_code_t=:mo_code and lpn_mp_stat=6 or mn_code=:mo_code  and lpn_mp_stat=1) and mtrl_code=:mtrl_code\n";

        // ①是否强制直接上线
        int rcvType = moInfo.getInt("rcv_type");
        // Any non-zero rcv_type restricts candidates to lots with is_rcv 'y'.
        if (0 != rcvType) {
            // 如果策略要求直接上线，拼接强制上线的
            sql += "and b.is_rcv='y'\n";
        }
        // 如果有规格，那只上料当前规格的物料。如果是通用料，可以使用任何规格的物料
        if (dataRow.existsAndNotEmpty("sku_code")) {
            // Without a sku_code, lots of any sku for this material qualify.
            sql += "and b.sku_code=:sku_code\n";
        }
        // The ORDER BY ranks lots. With a unit, lots on the same process and unit rank 0 and all
        // others 2. Without a unit, lots on the same process rank 1 and the rest 2. Order within a
        // rank is left to the database.
        sql += "and b.is_check_qty='n' order by case \n";
        if(dataRow.existsAndNotEmpty("wu_code")&&!"-".equals(dataRow.getString("wu_code"))){
            sql +="when b.wp_code =:wp_code and b.wu_code=:wu_code then 0 else 2 end\n";
        }else{
            sql +="when b.wp_code =:wp_code then 1  else 2 end\n";
        }
        // 按工序匹配
        DataRow params = new DataRowImpl();
        params.setString("org_code", dataRow.getString("org_code"));
        params.setString("mo_code", dataRow.getString("mo_code"));
        params.setString("wp_code", dataRow.getString("wp_code"));
        params.setString("mtrl_code", dataRow.getString("mtrl_code"));
        params.setString("wu_code", dataRow.getString("wu_code"));

        params.setString("sku_code", dataRow.getString("sku_code"));
        DataTable ldList=masterDaoHelper.select(sql, params);
        // No candidate lot means nothing is loaded and no error is raised.
        if (ldList.isEmpty()) {
            return;
        }

        // mtrlInfo.mg_type decides below between splitting a lot and feeding a quantity directly.
        DataRow mtrlInfo = checkHelper.checkData("bs_mtrl", dataRow, 9);
        DataRow feedParams = new DataRowImpl();
        DataRow plInfo = checkHelper.checkData("bs_mo_sched", moInfo, 0);
        feedParams.setString("org_code", moInfo.getString("org_code"));
        feedParams.setString("mo_code", moInfo.getString("mo_code"));
        feedParams.setString("phase_code", moInfo.getString("phase_code"));
        // pl_code stays null when the schedule lookup returns no row or an empty pl_code.
        feedParams.setString("pl_code", plInfo != null && plInfo.existsAndNotEmpty("pl_code") ? plInfo.getString("pl_code") : null);
        feedParams.setObject("bs_mo_row", moInfo);
        feedParams.setString("wp_code", dataRow.getString("wp_code"));
        feedParams.setString("is_auto_ld", "y");
        // feedParams is reused on every loop pass; per-lot fields are overwritten each time.
        if(dataRow.existsAndNotEmpty("wu_code")&&!"-".equals(dataRow.getString("wu_code"))){
            //按工序上料
            feedParams.setString("wu_code", dataRow.getString("wu_code"));
        }else{
            //按工位上料
            feedParams.setString("wu_code", "-");
        }
        // The loop ends when need reaches zero or below, or when the lots run out. In the second
        // case less than the need is loaded, without error.
        for(int i=0; i<ldList.size()&& !NumberUtils.lessEqual(needLdQty,BigDecimal.ZERO) ; i++){
            // 本次上料数量
            DataRow ldInfo = ldList.get(i);
            BigDecimal currentLdQty=BigDecimal.ZERO;

            if(1==mtrlInfo.getInt("mg_type")){
                // 1按批管理
                // 如果要上料数量小于剩余数量，进行分裂。否则直接上料（这样也可以少上一点）
                String ldLpn = "";
                // Example: need 30 and remain 50 splits off a 30 lot and feeds it. With remain 20
                // the whole lot is fed, need drops to 10, and the next lot is tried.
                if(NumberUtils.less(needLdQty,ldInfo.getNumeric("remain_qty"))){
                    // 分装本次上料数量，直接上料分装出来的批次。
                    DataRow splitParam = new DataRowImpl();
                    splitParam.setString("org_code",dataRow.getString("org_code"));
                    splitParam.setNumeric("split_num",needLdQty);
                    splitParam.setString("old_lpn",ldInfo.getString("lpn"));
                    // The split is checked before it is saved; the new lot code is read from
                    // splitParam after insertDb.
                    masOnlineSplitService.checkBeforeSave(splitParam);
                    masOnlineSplitService.insertDb(splitParam);
                    currentLdQty=needLdQty;
                    ldLpn=splitParam.getString("new_lpn");
                }else{
                    // 直接上料。
                    currentLdQty = ldInfo.getNumeric("remain_qty");
                    ldLpn= ldInfo.getString("lpn");
                }
                feedParams.setNumeric("inventory_qty", currentLdQty);
                feedParams.setString("lpn_qrcode", ldLpn);
                feedParams.setString("main_code", ldInfo.getString("main_code"));
                // The check call runs before the save call, with the same feedParams.
                masMaterialCommonService.masUpperFeedByLpnCheck(feedParams);
                masMaterialCommonService.masUpperFeedByLpnSave(feedParams);

            }else{
                // 非按批管理
                // 最多上料remain_qty数量
                if(NumberUtils.less(needLdQty,ldInfo.getNumeric("remain_qty"))){
                    // 需上料数量小于剩余数量，只上需要的数量
                    currentLdQty = needLdQty;
                }else{
                    // 直接上料
                    currentLdQty = ldInfo.getNumeric("remain_qty");
                }
                // Non-lot materials take min(need, remain) without splitting, and the lot row goes
                // in as a one-row wait_feed_list.
                feedParams.setNumeric("inventory_qty", currentLdQty);
                feedParams.setString("mtrl_code", dataRow.getString("mtrl_code"));
                feedParams.setString("wp_code", dataRow.getString("wp_code"));
                if(dataRow.existsAndNotNull("wu_info")){
                    DataRow wuInfo = dataRow.getObject("wu_info", DataRow.class);
                    feedParams.setString("wu_code", wuInfo.getString("wu_code"));
                }
                DataTable waitFeedListOne = new DataTable();
                DataRowImpl feedRow = new DataRowImpl();
                feedRow.addAll(ldInfo);
                waitFeedListOne.add(feedRow);
                feedParams.setObject("wait_feed_list", waitFeedListOne);
                feedParams.setNumeric("ld_qty", currentLdQty);
                feedParams.setString("main_code", ldInfo.getString("main_code"));
                // Same check-then-save order as the lot path, here by material.
                masMaterialCommonService.masUpperFeedByMtrlCheck(feedParams);
                masMaterialCommonService.masUpperFeedByMtrlSave(feedParams);
            }
            // 需要上料的数量减少
            needLdQty = NumberUtils.subtract(needLdQty,currentLdQty);
            // 把不检验上料的字段改为未检验状态
            String ldInfoSql = "select ld_inc, is_ld_qc from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and lpn_id =:lpn_id and ld_stat =1 ";
            DataRow ldInfoParams = new DataRowImpl();
            ldInfoParams.setString("org_code", params.getString("org_code"));
            ldInfoParams.setString("mo_code", params.getString("mo_code"));
            ldInfoParams.setString("wp_code", params.getString("wp_code"));
            ldInfoParams.setString("lpn_id", ldInfo.getString("lpn_id"));
            // Reads ld_inc and is_ld_qc of this lot's ld_stat 1 record for the order and process,
            // using the key values held in params.
            DataRow ldDataRow = masterDaoHelper.selectOne(ldInfoSql,ldInfoParams);
            DataRow upLdParam = DataRowImpl.create();
            // 把物料设置成不检验的
            upLdParam.setObject("is_ld_qc","n");
            // The previous ld_inc and is_ld_qc go to updateTable together with is_ld_qc "n".
            upLdParam.setObject("old_ld_inc", ldDataRow.getObject("ld_inc"));
            upLdParam.setObject("old_is_ld_qc", ldDataRow.getObject("is_ld_qc"));
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", upLdParam);
        }

    }
    /**
     * 根据子工序获取生产令工序进度明细
     */
    private DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        // The key row for the progress queries; a blank unit code becomes "-".
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
        DataRow bsMoProgWpDataRow = null;
        // Type 2 reads progress per unit; type 1 ignores the unit. Any other type leaves the
        // result null.
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code "
                    + "and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code "
                    + "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id "
                    + "and bmpw.wu_code =:wu_code "
                    + "and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code "
                    + "and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            // Processes flagged is_ngdeal_wp skip the schedule join and take p_qty from the order
            // instead.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.* from bs_mo_prog_wp bmpw "
                        + "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id "
                        + "and bmpw.wu_code =:wu_code "
                        + "and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code "
                        + "and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (bsMoProgWpDataRow == null) {
                // Both branches raise mes.msg.1706 with the order and process codes when no
                // progress row exists.
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", new Object[]{moInfo.getString("mo_code"), wpInfo.getString("wp_code")}));
            }
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                // Replaces whatever p_qty the progress row holds with the order's p_qty.
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        } else if (moInfo.getInt("cal_res_type") == 1) {
            // Takes the highest seq across all units of the process.
            String sql = "select bs_mo_prog_wp.* from \n"
                    + "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id "
                    + "and seq = (select max(bmpw.seq) from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code "
                    + "and bmpw.mo_tpwp_id =:mo_tpwp_id)";
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (bsMoProgWpDataRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", new Object[]{moInfo.getString("mo_code"), wpInfo.getString("wp_code")}));
            }
            // For type 1, p_qty always comes from the order.
            bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
        }
        return bsMoProgWpDataRow;
    }
}
