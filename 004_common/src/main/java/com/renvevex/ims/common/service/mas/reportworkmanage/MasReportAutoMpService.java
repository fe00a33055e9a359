/*
 * Automatically issues stock against a manufacturing order for one material and work process, and
 * optionally receives it into the warehouse. autoMp validates the request and loads the order and
 * material rows. A query then finds the allocation lines that are still short, and for each line
 * the recommendation service proposes stock LPNs. Each LPN is used whole or split down to the
 * exact shortfall, then issued through the mp save service. The latest issue record of that LPN is
 * then flagged, and a receive check and save follow when the order's rcv_type is non-zero.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoRecommendService;
import com.renvevex.ims.common.service.wms.rcvmanage.WmsRcvByLpnService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from the injected services, so each autoMp call works only from its own rows and
 * the database.
 */
public class MasReportAutoMpService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsRcvByLpnService wmsRcvByLpnService;

    @Autowired
    private MasMoMpSaveService masMoMpSaveService;

    @Autowired
    private MasMoRecommendService masMoRecommendService;

    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;

    /**
     * Callers must supply org_code, mo_code, mtrl_code and wp_code, plus wp_prog_info (with p_qty)
     * and loc_info (used by getRecommendResult). wu_code is also needed when the order's
     * cal_res_type is 2. The issue work runs inside the annotated master transaction.
     */
    @MasterTransactional
    public void autoMp(DataRow dataRow, DataRow lbReportPrams) {
        this.checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "mtrl_code", "wp_code"}, 3L);
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", dataRow.getString("org_code"));
        moParams.setString("mo_code", dataRow.getString("mo_code"));
        DataRow moRow = this.checkHelper.checkData("bs_mo", moParams, 1L);
        // The material row is looked up with the whole request row as key, and its mg_type later
        // picks the split path.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 1L);
        BigDecimal moPQty = moRow.getNumeric("p_qty");
        DataRow wpProgInfo = dataRow.getObject("wp_prog_info", DataRow.class);
        BigDecimal wpPQty = wpProgInfo.getNumeric("p_qty");

        // tn_qty is this process's share of demand: sku_mn_qty, or tn_qty*dosage/totaldosage,
        // scaled by wp_p_qty/mo_p_qty. For example, 100*2/4*30/60 = 25. A zero order p_qty makes
        // this divide by zero. mp_qty sums what is already issued to this order and process, and
        // total_mp_qty sums it for the whole order.
        String sql = "select coalesce (bm.sku_mn_qty,b.tn_qty*loc.dosage/loc.totaldosage)*:wp_p_qty/:mo_p_qty\n"
                + "tn_qty,coalesce (t.mp_qty,0) mp_qty,coalesce (bm.sku_mn_qty,b.tn_qty) total_qty,total_mp_qty,\n"
                + "bm.sku_code ,bm.lotno,loc.auto_ld,loc.auto_mp,loc.dev_code from bs_mn_mtrl b \n"
                + "left join bs_mn_opts bm on b.mn_code =bm.mn_code and b.mtrl_code =bm.mtrl_code and b.org_code =bm.org_code \n"
                + "left join (select l.sku_code,sum(case when l.mn_code_t=:mo_code then  l.remain_qty "
                + "else l.lpn_init_qty-l.bk_qty  end) total_mp_qty,\n"
                + "sum(case when l.mn_code_t=:mo_code and l.lpn_mp_stat=6 and  l.wp_code_t =:wp_code\n";
        // With cal_res_type 2 the issued quantity is also narrowed to the work unit; the same test
        // at the parameter step binds wu_code, so both must change together.
        if (2 == moRow.getInt("cal_res_type")) {
            sql += "and l.wu_code_t =:wu_code\n";
        }
        sql += "then l.remain_qty \n";
        // Second branch counts LPNs issued directly to this order and process, net of bk_qty.
        sql += "when l.mn_code=:mo_code and l.wp_code =:wp_code\n";
        if (2 == moRow.getInt("cal_res_type")) {
            sql += "and l.wu_code =:wu_code\n";
        }
        // The sku join maps null to N'-' so material without a sku_code still matches its issued
        // totals.
        sql += "then l.lpn_init_qty-l.bk_qty else 0 end) mp_qty\n"
                + " from bs_mn_lpn l \n"
                + "where  (l.mn_code_t=:mo_code and l.lpn_mp_stat=6 or l.mn_code=:mo_code )\n"
                + "and l.mtrl_code=:mtrl_code\n"
                + "and l.org_code =:org_code\n"
                + "group by l.sku_code ) t on coalesce (t.sku_code,N'-') =coalesce (bm.sku_code,N'-')\n"
                + "join (select bmm.auto_ld,bmm.auto_mp,ml.dosage,ml.sku_code ,ml.mtrl_code,ml.wp_code ,ml.dev_code ,\n"
                + "sum(ml.dosage) over(partition by ml.mtrl_code) totaldosage from bs_mo_mtrlloc ml \n"
                + "join bs_mo_mtrlloc_mas bmm on ml.mtrlloc_id=bmm.mtrlloc_id\n"
                + "where ml.mo_code =:mo_code \n"
                + "and ml.mtrl_code =:mtrl_code\n"
                + ") loc on loc.mtrl_code=b.mtrl_code and ((loc.sku_code is null and bm.sku_code is null) or loc.sku_code=bm.sku_code )\n"
                + "where  b.is_main ='y' and b.mn_code =:mo_code\n"
                + "and b.mtrl_code =:mtrl_code and b.org_code =:org_code \n"
                + "and loc.wp_code =:wp_code and loc.auto_mp='y'\n"
                + "and coalesce (bm.sku_mn_qty,b.tn_qty*loc.dosage/loc.totaldosage)*:wp_p_qty/:mo_p_qty >coalesce (t.mp_qty,0)\n"
                + "and coalesce (bm.sku_mn_qty,b.tn_qty) >coalesce (t.total_mp_qty,0)\n";
        // Only allocation lines flagged auto_mp='y' for this process come back, and only while
        // both the process gap and the overall order gap are above zero.
        DataRow params = new DataRowImpl();
        params.setString("org_code", dataRow.getString("org_code"));
        params.setString("mo_code", dataRow.getString("mo_code"));
        params.setString("mtrl_code", dataRow.getString("mtrl_code"));
        params.setString("wp_code", dataRow.getString("wp_code"));
        params.setObject("wp_p_qty", wpPQty);
        params.setObject("mo_p_qty", moPQty);
        // wu_code is bound only when the SQL text references it, keeping placeholders and
        // parameters in step.
        if (2 == moRow.getInt("cal_res_type")) {
            params.setObject("wu_code", dataRow.getString("wu_code"));
        }
        DataTable mnMtrlList = masterDaoHelper.select(sql, params);
        if (mnMtrlList.isNotEmpty()) {

            for (DataRowImpl mnMtrlRow : mnMtrlList.getRows()) {
                // Need is the smaller of the two gaps: with tn 25, mp 10, total 100 and total_mp
                // 92, the gaps are 15 and 8, so needQty is 8.
                BigDecimal needMpQty = NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty"), mnMtrlRow.getNumeric("mp_qty"));
                BigDecimal needTotalMpQty = NumberUtils.subtract(mnMtrlRow.getNumeric("total_qty"), mnMtrlRow.getNumeric("total_mp_qty"));
                BigDecimal needQty = needMpQty.min(needTotalMpQty);
                // Recommendations are fetched again for every allocation line, so earlier issues
                // in this call are reflected in the stock offered.
                DataTable lpnList = this.getRecommendResult(dataRow);
                for (DataRowImpl lpnInfo : lpnList.getRows()) {
                    // mg_type is copied onto the LPN row because the split methods read it from
                    // there.
                    lpnInfo.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
                    BigDecimal usedQty = BigDecimal.ZERO;
                    // Checked before each LPN, so leftover recommendations are skipped once the
                    // need reaches zero.
                    if (!NumberUtils.greater(needQty, BigDecimal.ZERO)) {
                        break;
                    }
                    // An LPN smaller than the need is issued whole. Otherwise, including when the
                    // amounts are equal, a new LPN holding exactly needQty is split off. For
                    // example, a need of 8 against an LPN of 20 splits off 8.
                    if (NumberUtils.greater(needQty, lpnInfo.getNumeric("lpn_qty"))) {
                        usedQty = lpnInfo.getNumeric("lpn_qty");
                    } else {
                        String newLpnId = "";
                        BigDecimal splitQty = needQty;
                        // mg_type 1 splits by LPN; every other value splits by material.
                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            newLpnId = this.splitByLpn(lpnInfo, splitQty);
                        } else {
                            newLpnId = this.splitByMtrl(lpnInfo, splitQty);
                        }
                        DataRow lpnParam = new DataRowImpl();
                        lpnParam.setString("lpn_id", newLpnId);
                        // The stock row of the new LPN replaces the original, so the issue and the
                        // later lookups use the split id and quantity.
                        lpnInfo = (DataRowImpl) this.checkHelper.checkData("bs_lpn_stock", lpnParam, 1L);
                        usedQty = needQty;
                    }
                    // The allocation row is passed along so its dev_code can be used as the
                    // selected device.
                    this.mpByLpnOrMtrl(dataRow, moRow, lpnInfo, mnMtrlRow);
                    needQty = NumberUtils.subtract(needQty, usedQty);
                    // 获取拆分后物流码的最后执行的物料领料单，更新未质检标识
                    DataRow p = DataRowImpl.create();
                    p.setString("aorg_code", lpnInfo.getString("org_code"));
                    p.setString("alpn_id", lpnInfo.getString("lpn_id"));
                    DataRow mnLpnRow = bsService.bsGetLpnLastMnInfo(p);
                    // 更新未质检
                    DataRow upMnLpnParam = DataRowImpl.create();
                    // Both old_ values come from the latest record read just above, identifying
                    // which issue row gets is_out_qc set to n.
                    upMnLpnParam.setObject("is_out_qc", "n");
                    upMnLpnParam.setObject("old_mn_inc", mnLpnRow.getObject("mn_inc"));
                    upMnLpnParam.setObject("old_is_out_qc", mnLpnRow.getObject("is_out_qc"));
                    masterDaoHelper.updateTable("bs_mn_lpn", upMnLpnParam);
                    // rcv_type 0 means the order needs no receive handover, so only the issue is
                    // done.
                    int rcvType = moRow.getInt("rcv_type");
                    if (0 != rcvType) {//如果是是需要入库交接的工单，自动入库
                        DataRow lpnMnParam = new DataRowImpl();
                        lpnMnParam.setObject("alpn_id", lpnInfo.getObject("lpn_id"));
                        // The latest record is read again after the flag update, keyed only by
                        // alpn_id, and handed to the receive services as bs_mn_lpn_dr.
                        DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo(lpnMnParam);
                        DataRow drRow = DataRowImpl.create();
                        drRow.setObject("aorg_code", dataRow.getObject("org_code"));
                        drRow.setObject("bs_mn_lpn_dr", dsMnLpn);
                        // The check runs before the save on the same row, so a failed check stops
                        // the receive.
                        this.wmsRcvByLpnService.wmsOutRcvCheckByMnDr(drRow);
                        this.wmsRcvByLpnService.wmsOutRcvSaveByMnDr(drRow);

                    }
                }
            }
        }


    }

    /**
     * Builds one parameter row for the order, LPN and selections, then takes the LPN or material
     * path by the LPN material's mg_type. On both paths the check call returns the row passed to
     * save, with is_auto_mp added between the two calls.
     */
    private void mpByLpnOrMtrl(DataRow dataRow, DataRow moRow, DataRow lpnStockRow, DataRow mtrllocRow) {
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(moRow, checkParams, new String[]{"org_code", "phase_code", "mo_code"});
        BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[]{"lpn", "lpn_id"});
        checkParams.setString("mtrl_code", dataRow.getString("mtrl_code"));
        checkParams.setString("main_code", dataRow.getString("mtrl_code"));
        checkParams.setString("sel_wp_code", dataRow.getString("wp_code"));
        // Device and work unit fall back to "-" when the allocation row or request has none.
        checkParams.setString("sel_dev_code", mtrllocRow != null && mtrllocRow.existsAndNotEmpty("dev_code") ? mtrllocRow.getString("dev_code") : "-");

        checkParams.setString("sel_wu_code", dataRow.existsAndNotEmpty("wu_code") ? dataRow.getString("wu_code") : "-");
        checkParams.setString("is_skip_over", "n");
        checkParams.setString("is_check_fifo", "y");
        checkParams.setString("is_check_bulk", "y");
        checkParams.setString("is_check_msd", "y");
        checkParams.setString("is_check_ts_lock", "y");
        checkParams.setString("is_check_user_store_power", "y");
        checkParams.setInt("opt_src_type", 25);
        checkParams.setString("is_update_mo", "y");
        checkParams.setString("is_mes", "n");
        // mg_type is read from the LPN's own material row here, not from the row the caller
        // loaded.
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrl.getInt("mg_type")) {
            DataRow params = masMoMpSaveService.checkByLpnForThird(checkParams);
            params.setString("is_auto_mp", "y");
            this.masMoMpSaveService.saveByLpnForThird(params);
        } else {
            //按物料 物流码的全部数量领料
            checkParams.setNumeric("select_out_qty", lpnStockRow.getNumeric("lpn_qty"));
            DataRow params = masMoMpSaveService.checkByMtrlForThird(checkParams);
            params.setString("is_auto_mp", "y");
            this.masMoMpSaveService.saveByMtrlForThird(params);
        }
    }

    /**
     * Copies every request field, then sets recommend_type 2 and the check flags, and overrides
     * main_code and dev_code from loc_info. Returned rows must carry org_code, lpn_id and lpn_qty,
     * which autoMp reads.
     */
    private DataTable getRecommendResult(DataRow checkParams) {
        DataRow params = new DataRowImpl();
        params.addAll(checkParams);
        DataRow locInfo = checkParams.getObject("loc_info", DataRow.class);
        params.setInt("recommend_type", 2);
        params.setString("main_code", locInfo.getString("main_code"));
        params.setString("dev_code", locInfo.getString("dev_code"));
        params.setString("is_skip_over", "n");
        params.setString("is_check_fifo", "y");
        params.setString("is_check_bulk", "y");
        params.setString("is_check_msd", "y");
        params.setString("is_check_ts_lock", "y");
        params.setString("is_check_user_store_power", "y");
        DataRow recommend = this.masMoRecommendService.recommend(params);
        DataTable dataTable = recommend.getObject("_result_", DataTable.class);
        return dataTable;
    }

    /**
     * Splits splitQty off an LPN through the LPN-managed path and returns the new LPN id. The old
     * quantity is sent along with the split amount, and anot_check_bsp014 is set to y.
     */
    public String splitByLpn(DataRow lpnRow, BigDecimal splitQty) {
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("aorg_code", lpnRow.getString("org_code"));
        splitParams.setString("alpn_id", lpnRow.getString("lpn_id"));
        splitParams.setNumeric("aold_lpn_qty", lpnRow.getNumeric("lpn_qty"));
        splitParams.setNumeric("asplit_qty", splitQty);
        splitParams.setInt("aopt_src_type", 6);
        splitParams.setInt("amg_type", lpnRow.getInt("mg_type"));
        splitParams.setString("anot_check_bsp014", "y");
        return this.wmsInStorePartByLpnService.saveByLpnThird(splitParams);
    }

    /**
     * Same split as splitByLpn, but through the material-managed path and without the
     * anot_check_bsp014 flag.
     */
    public String splitByMtrl(DataRow lpnRow, BigDecimal splitQty) {
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("aorg_code", lpnRow.getString("org_code"));
        splitParams.setString("alpn_id", lpnRow.getString("lpn_id"));
        splitParams.setNumeric("aold_lpn_qty", lpnRow.getNumeric("lpn_qty"));
        splitParams.setNumeric("asplit_qty", splitQty);
        splitParams.setInt("aopt_src_type", 6);
        splitParams.setInt("amg_type", lpnRow.getInt("mg_type"));
        return this.wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }


}
