/*
 * Merges several report work orders for one manufacturing order and process into a single lot.
 * mergeRpCheck must run first on the same params. It validates each order in rp_list and attaches
 * its merge info as rp_info. It also sums the merge quantities and writes merge_lb_code,
 * merge_rp_code, mo_tpwp_id and new_Lb_qty back into params. mergeRp then reads those values,
 * resizes or zeroes the orders' existing lots, closes each order, records merge details, and
 * creates a new lot with copied process records when no order brought a lot of its own. rpLbMerge
 * runs the check once per single order and gathers the resulting params.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 合单service
 * 功能描述 : 合单服务
 */
public class RpMergeService extends BaseService {

    /**
     * Provides getRpMergeInfo, whose first row for each order becomes that order's rp_info.
     */
    @Autowired
    protected MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Generates new lot codes by lot type in getNewLb.
     */
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;

    @Autowired
    protected BsMoLbRpService bsMoLbRpService;

    /**
     * Turns a numeric lb_job_stat into its display name for the job lot error message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Expects params already prepared by mergeRpCheck: merge_lb_code, merge_rp_code, mo_tpwp_id,
     * new_Lb_qty and the rp_info on every rp_list row come from there. The first rp_list row
     * supplies the lot type, heat data and process records for any new lot. Returns a copy of the
     * merged lot row.
     */
    @MasterTransactional
    public DataRow mergeRp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "rp_list"}, 1L);
        DataTable rpList = params.getObject("rp_list", DataTable.class);
        // Total of all orders' merge_qty as summed by mergeRpCheck; the surviving lot, any new lot
        // and every merge detail row get this quantity.
        BigDecimal newLbQty = params.getNumeric("new_Lb_qty");
        String mergeRpCode = params.getString("merge_rp_code");
        String mergeLbCode = params.getString("merge_lb_code");
        String moTpwpId = params.getString("mo_tpwp_id");
        // An empty merge_lb_code means no order in the list carried its own lot, so a fresh code
        // is generated from the lot type of the first order's lb_code.
        if ("".equals(mergeLbCode)) {
            DataRow lbParam = new DataRowImpl();
            lbParam.setString("lb_code",rpList.get(0).getString("lb_code"));
            lbParam.setString("org_code",params.getString("org_code"));
            lbParam.setString("mo_code",params.getString("mo_code"));
            mergeLbCode = this.getNewLb(lbParam);
        }
        //起点投入报工单处理
        for (int i = 0; i < rpList.size(); i++) {
            DataRow rpRow = rpList.get(i);
            // Loads the order header, failing if absent, and merges its columns into the request
            // row so later reads and the lot lookup after the loop find lb_code and the other
            // header values.
            DataRow rpRows = checkHelper.checkData("mas_rp_hd",rpRow,1L);
            rpRow.addAll(rpRows);
            // Stays zero for orders without their own lot; the merge detail row then falls back to
            // rp_info's rp_lb_qty.
            BigDecimal curNum = BigDecimal.ZERO;
            // Orders without their own lot skip both the lot update and the mas reset.
            if (rpRow.existsAndNotEmpty("rp_lb_code")) {
                DataRow temp = new DataRowImpl();
                String sql = "select a.lb_code,b.heat_code,b.heat_lotno,b.wp_flow_qty,b.wp_pass_qty,lb_is_out,scrap_type,isrp_tpwp \n" +
                        " ,a.lb_qty,a.init_lb_qty,a.mo_tpwp_id,a.org_code,a.mo_code \n" +
                        ",rp_code,lb_stat,wp_flow_stat \n" +
                        "from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code " +
                        "and a.mo_code =:mo_code";
                temp.setString("lb_code",rpRow.getString("rp_lb_code"));
                temp.setString("org_code",rpRow.getString("org_code"));
                temp.setString("mo_code",rpRow.getString("mo_code"));
                // Lot row joined with its mas detail; it is read before any update, so curNum and
                // the old_ values reflect the pre-merge state.
                DataRow lbRow = masterDaoHelper.selectOne(sql,temp);
                if (null == lbRow) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(rpRow, new String[]{"lb_code", "org_code"}));
                }
                // Pre-merge quantity of this order's lot, e.g. 30, recorded later as this order's
                // rp_lb_qty.
                curNum = lbRow.getNumeric("lb_qty");
                if (rpRow.existsAndNotEmpty("rp_lb_code")) {
                    //投入单
                    if (mergeRpCode.equals(rpRow.getString("rp_code"))) {
                        //投入单重合单
                        DataRow updateLb = new DataRowImpl();
                        // This is the merge order, so its lot survives holding the merged total,
                        // e.g. 30 + 20 + 10 = 60, in both lb_qty and init_lb_qty, and moves to the
                        // order's merge_tpwp_id; the old_ entries carry the values just read from
                        // the lot.
                        updateLb.setObject("lb_qty", newLbQty);
                        updateLb.setObject("init_lb_qty",newLbQty);
                        updateLb.setObject("mo_tpwp_id",rpRow.getObject("merge_tpwp_id"));
                        updateLb.setObject("old_lb_qty",lbRow.getObject("lb_qty"));
                        updateLb.setObject("old_init_lb_qty",lbRow.getObject("init_lb_qty"));
                        updateLb.setObject("old_mo_tpwp_id",lbRow.getObject("mo_tpwp_id"));
                        updateLb.setObject("old_org_code",lbRow.getObject("org_code"));
                        updateLb.setObject("old_mo_code",lbRow.getObject("mo_code"));
                        updateLb.setObject("old_lb_code",lbRow.getObject("lb_code"));
                        masterDaoHelper.updateTable("mes_mo_lb", updateLb);
                    } else {
                        DataRow updateLb = new DataRowImpl();
                        // Lots of the other orders are emptied, since their quantity now belongs
                        // to the merge lot.
                        updateLb.setObject("lb_qty",BigDecimal.ZERO);
                        updateLb.setObject("old_lb_qty",lbRow.getObject("lb_qty"));
                        updateLb.setObject("old_org_code",lbRow.getString("org_code"));
                        updateLb.setObject("old_mo_code",lbRow.getString("mo_code"));
                        updateLb.setObject("old_lb_code",lbRow.getString("lb_code"));
                        masterDaoHelper.updateTable("mes_mo_lb", updateLb);
                    }
                    //重置原始库存明细
                    if(params.notExistsOrIsEmpty("is_auto_merge") || "n".equals(params.getString("is_auto_merge"))) {
                        // Runs only when is_auto_merge is absent, empty or "n". The lot's mas
                        // detail is reset to a fresh state: flow and pass quantities zero, not
                        // out, no scrap type or report code, stats 0. Heat code and lot number are
                        // copied from the first order's lot.
                        DataRow lbMas = new DataRowImpl();
                        DataRow lbParam = new DataRowImpl();
                        lbParam.setString("lb_code",rpList.get(0).getString("lb_code"));
                        lbParam.setString("org_code",params.getString("org_code"));
                        lbParam.setString("mo_code",params.getString("mo_code"));
                        // Fails if the first order's lot has no mas detail row.
                        DataRow mesMoLbMas = checkHelper.checkData("mes_mo_lb_mas", lbParam, 1L);
                        lbMas.setObject("heat_code", mesMoLbMas.getObject("heat_code"));
                        lbMas.setObject("heat_lotno", mesMoLbMas.getObject("heat_lotno"));
                        lbMas.setObject("wp_flow_qty",BigDecimal.ZERO);
                        lbMas.setObject("wp_pass_qty",BigDecimal.ZERO);
                        lbMas.setObject("lb_is_out","n");
                        lbMas.setObject("scrap_type",null);
                        lbMas.setObject("isrp_tpwp","n");
                        lbMas.setObject("rp_code",null);
                        lbMas.setObject("lb_stat",0);
                        lbMas.setObject("wp_flow_stat",0);

                        // Previous values from the joined query, paired with the new ones set
                        // above.
                        lbMas.setObject("old_heat_code",lbRow.getObject("heat_code"));
                        lbMas.setObject("old_heat_lotno",lbRow.getObject("heat_lotno"));
                        lbMas.setObject("old_wp_flow_qty",lbRow.getObject("wp_flow_qty"));
                        lbMas.setObject("old_wp_pass_qty",lbRow.getObject("wp_pass_qty"));
                        lbMas.setObject("old_lb_is_out",lbRow.getObject("lb_is_out"));
                        lbMas.setObject("old_scrap_type",lbRow.getObject("scrap_type"));
                        lbMas.setObject("old_isrp_tpwp",lbRow.getObject("isrp_tpwp"));
                        lbMas.setObject("old_rp_code",lbRow.getObject("rp_code"));
                        lbMas.setObject("old_lb_stat",lbRow.getObject("lb_stat"));
                        lbMas.setObject("old_wp_flow_stat",lbRow.getObject("wp_flow_stat"));

                        lbMas.setObject("old_org_code",lbRow.getObject("org_code"));
                        lbMas.setObject("old_mo_code",lbRow.getObject("mo_code"));
                        lbMas.setObject("old_lb_code",lbRow.getObject("lb_code"));
                        masterDaoHelper.updateTable("mes_mo_lb_mas", lbMas);
                    }

                }
            }
            // Set on this row by mergeRpCheck; without that call this lookup has nothing to read.
            DataRow rpInfo = rpRow.getObject("rp_info", DataRow.class);
            //合单关闭原始单
            DataRow updateRp = new DataRowImpl();
            // Closes the order for merging; mergeRpCheck only accepts lb_merge_stat 1, so an order
            // at 2 cannot be merged again.
            updateRp.setObject("lb_merge_stat",2);

            updateRp.setObject("old_lb_merge_stat",rpInfo.getObject("lb_merge_stat"));
            updateRp.setObject("old_org_code",rpInfo.getObject("org_code"));
            updateRp.setObject("old_rp_code",rpInfo.getObject("rp_code"));

            masterDaoHelper.updateTable("mas_rp_hd",updateRp);
            //生成合单明细
            DataRow mergeInfo = new DataRowImpl();
            // One detail row per order links it to the target lot code and the process id from
            // params.
            mergeInfo.setObject("lbrp_merge_id", uuidHelper.next());
            mergeInfo.setObject("org_code", rpInfo.getObject("org_code"));
            mergeInfo.setObject("mo_code", rpInfo.getObject("mo_code"));
            mergeInfo.setObject("lb_code", mergeLbCode);
            mergeInfo.setObject("mo_tpwp_id", moTpwpId);
            mergeInfo.setObject("merge_wp_code", rpInfo.getObject("merge_wp_code"));
            mergeInfo.setObject("rp_code", rpInfo.getObject("rp_code"));
            // Example: an order whose lot held 30 records 30, while an order with no lot leaves
            // curNum at 0 and records its rp_lb_qty from rp_info instead.
            if (NumberUtils.equal(curNum, BigDecimal.ZERO)) {
                mergeInfo.setObject("rp_lb_qty", rpInfo.getObject("rp_lb_qty"));
            } else {
                mergeInfo.setObject("rp_lb_qty", curNum);
            }
            mergeInfo.setObject("lb_qty", newLbQty);
            masterDaoHelper.insertTable("mas_mo_lbrp_merge", mergeInfo);
        }
        //生成库存信息
        DataRow rpRow = rpList.get(0);
        // Uses the first request row, now enriched with header columns, to find its lot and
        // manufacturing order; both must exist.
        DataRow lbRow = checkHelper.checkData("mes_mo_lb", rpRow, 1L);
        DataRow moRow = checkHelper.checkData("bs_mo", rpRow, 1L);
        // An empty merge_rp_code means no order had its own lot, so the lot named by mergeLbCode,
        // generated above, is inserted here.
        if ("".equals(mergeRpCode)) {
            DataRow lbUpdate = new DataRowImpl();
            DataRow lbMasUpdate = new DataRowImpl();

            lbUpdate.setObject("org_code",params.getObject("org_code"));
            lbUpdate.setObject("mo_code",params.getObject("mo_code"));
            lbUpdate.setObject("lb_code",mergeLbCode);

            // Copied while lbUpdate holds only the key columns, so the mas row gets the lot key
            // but none of the quantity or type columns set next.
            lbMasUpdate.addAll(lbUpdate);

            lbUpdate.setObject("lb_qty",newLbQty);
            lbUpdate.setObject("init_lb_qty",newLbQty);
            lbUpdate.setObject("lbtype_code",lbRow.getObject("lbtype_code"));
            // Only mo_type 2 orders carry the first lot's rma_code over to the new lot.
            if (2 == moRow.getInt("mo_type")) {
                lbUpdate.setObject("rma_code",lbRow.getObject("rma_code"));
            }
            lbUpdate.setObject("is_tf_lb","n");
            lbUpdate.setObject("is_wp_cmp","n");
            lbUpdate.setObject("wp_rs",99);
            lbUpdate.setObject("mo_tpwp_id",moTpwpId);

            lbMasUpdate.setObject("lb_stat",0);
            lbMasUpdate.setObject("wp_pass_qty",BigDecimal.ZERO);
            lbMasUpdate.setObject("lb_is_out","n");
            lbMasUpdate.setObject("isrp_tpwp","n");
            lbMasUpdate.setObject("wp_flow_stat",0);

            DataRow lbParam = new DataRowImpl();
            lbParam.setString("lb_code",rpList.get(0).getString("lb_code"));
            lbParam.setString("org_code",params.getString("org_code"));
            lbParam.setString("mo_code",params.getString("mo_code"));
            // Heat code and lot number come from the first order's lot mas detail, which must
            // exist.
            DataRow mesMoLbMas = checkHelper.checkData("mes_mo_lb_mas", lbParam, 1L);
            lbMasUpdate.setObject("heat_code", mesMoLbMas.getObject("heat_code"));
            lbMasUpdate.setObject("heat_lotno", mesMoLbMas.getObject("heat_lotno"));

            masterDaoHelper.insertTable("mes_mo_lb",lbUpdate);
            masterDaoHelper.insertTable("mes_mo_lb_mas",lbMasUpdate);

            DataRow rpInfo = rpRow.getObject("rp_info", DataRow.class);
            // Selects process records of the first order's source lot that have no report code and
            // were created no later than rp_info's created_date. Pass, rework, quality and bad
            // quantities are selected as 0 and check_stat as 1. Binds org_code, mo_code, lb_code
            // and created_date from rp_info.
            String sqlLbwp="select a.org_code,a.mo_code,a.lb_qty,a.lb_sku_code,a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,\n" +
                    "a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.lbwp_pbdate,a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,\n" +
                    "a.is_tf_lb,a.new_lbtype_code,a.new_lb_code,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.cur_wvalue,\n" +
                    "wp_flow_stat,retest_stat,is_wp_cmp,bat_lbwp_id,et_side,track_num,sd_cl_user,sd_cl_date,\n" +
                    "a.pallet_code,a.rework_tp_code,a.pre_mo_tpwp_id,a.pre_wp_code,a.remark,\n" +
                    "b.wc_code,b.team_code,0 lbwp_pass_qty,0 lbwp_iw_qty,0 lbwp_pw_qty,\n" +
                    "0 lbwp_qc_qty,0 lbwp_bad_qty,b.lb_work_type,1 check_stat,b.heat_code,b.heat_lotno \n" +
                    "from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n" +
                    "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code and b.rp_code is null and a.created_date <=:created_date";
            DataTable lbWpDataTable = masterDaoHelper.select(sqlLbwp,rpInfo);
            for(DataRow dataRow:lbWpDataTable.getRows()){
                DataRow p = DataRowImpl.create();
                p.addAll(dataRow);
                // Each copy gets a new id, points at the new lot and records its source lot and
                // order; the same row feeds both lbwp tables.
                p.setObject("lbwp_id", uuidHelper.next());
                p.setObject("lb_code",lbUpdate.getString("lb_code"));
                p.setObject("src_lb_code",rpInfo.getObject("lb_code"));
                p.setObject("src_mo_code",rpInfo.getObject("mo_code"));
                p.setObject("src_lb_type",1);
                p.setObject("is_split_lb","y");
                p.setObject("is_lbwp_copy","y");
                masterDaoHelper.insertTable("mes_mo_lbwp",p);
                masterDaoHelper.insertTable("mes_mo_lbwp_mas",p);
                // Assigned after the first two inserts, so only the sub row carries it.
                p.setString("lbwp_sub_id", uuidHelper.next());
                masterDaoHelper.insertTable("mes_mo_lbwp_sub",p);
            }

        }
        DataRow lbQry = new DataRowImpl();
        lbQry.setString("org_code",params.getString("org_code"));
        lbQry.setString("mo_code",params.getString("mo_code"));
        lbQry.setString("lb_code",mergeLbCode);
        // Reloads the merged lot, failing if it is missing; this covers both a surviving existing
        // lot and the newly inserted one.
        DataRow lbInfo = checkHelper.checkData("mes_mo_lb",lbQry,1L);
        //打印库存交互
        DataRow row3 = new DataRowImpl();
        row3.addAll(lbInfo);
        // When print_lb is "y", the lot is also returned as a one-row print_list table.
        if (params.existsAndNotEmpty("print_lb") && "y".equals(params.getString("print_lb"))) {
            DataTable table = new DataTable();
            table.add((DataRowImpl) lbInfo);
            row3.setObject("print_list", table);
        }
        return row3;
    }
    /**
     * Validates rp_list for a merge and prepares params for mergeRp. An empty list returns early
     * and leaves merge_lb_code and the other computed fields unset.
     */
    public void mergeRpCheck(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "rp_list"}, 1L);
        DataTable rpList = params.getObject("rp_list", DataTable.class);
        if (rpList.isEmpty()) {
            return;
        }
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        // Standard lot quantity, the upper bound for the merged total checked at the end.
        BigDecimal lbStdqty = moInfo.getNumeric("lb_stdqty");
        BigDecimal LbNum = BigDecimal.ZERO;
        String mergeRpCode = "";
        String mergeLbCode = "";
        String moTpwpId = "";
        String firstLb = rpList.get(0).getString("lb_code");
        //退补时传入
        String rmaCode = "";
        DataRow firstInfo = null;
        // For mo_type 2 orders, the first order's lot rma_code becomes the reference each later
        // order must match; it stays empty when no row is found.
        if (2 == moInfo.getInt("mo_type")) {
            DataRow rpRow = rpList.get(0);
            String lbSql = "select a.rp_code,a.org_code,a.mo_code,b.rma_code from mas_rp_hd a \n" +
                    "left join mes_mo_lb b on a.lb_code = b.lb_code and a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
                    "where a.rp_code =:rp_code and a.org_code =:org_code \n";
            firstInfo = masterDaoHelper.selectOne(lbSql,rpRow);
            if (null != firstInfo) {
                rmaCode = firstInfo.getString("rma_code");
            }
        }
        for(int i = 0;i<rpList.size();i++){
            DataRow rpRow = rpList.get(i);
            //报工单检查
            DataRow rpParams = new DataRowImpl();
            // The order header must exist with rp_hd_stat 2, rp_result 1 and lb_merge_stat 1.
            rpParams.setString("model_code", "mas_rp_hd");
            rpParams.setObject("_stat_values_in_rp_hd_stat", Collections.singletonList(2));
            rpParams.setObject("_stat_values_in_rp_result", Collections.singletonList(1));
            rpParams.setObject("_stat_values_in_lb_merge_stat", Collections.singletonList(1));
            rpParams.setLong("check_type", 33L);
            rpParams.setString("rp_code",rpRow.getString("rp_code"));
            rpParams.setString("org_code",rpRow.getString("org_code"));
            DataRow rpInfo = checkHelper.checkData(rpParams);
            // Overwritten on each pass, so the last order's merge_tpwp_id becomes mo_tpwp_id.
            moTpwpId = rpInfo.getString("merge_tpwp_id");
            // Every order must belong to the requested manufacturing order and be waiting to merge
            // at the requested process.
            if (!params.getString("mo_code").equals(rpInfo.getString("mo_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0222",new Object[]{rpInfo.getString("rp_code"),rpInfo.getString("mo_code"),params.getString("mo_code")}));
            }
            if (!params.getString("wp_code").equals(rpInfo.getString("merge_wp_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0223",new Object[]{rpInfo.getString("rp_code"),rpInfo.getString("merge_wp_code"),params.getString("wp_code")}));
            }
            //校验必须存在库存
            checkHelper.checkData("mes_mo_lb", rpInfo, 1L);
            DataRow rpGet = new DataRowImpl();
            rpGet.setString("org_code",rpRow.getString("org_code"));
            rpGet.setString("rp_code",rpRow.getString("rp_code"));
            //调用共用获取合单信息接口
            DataTable rps = masReportWorkPublicFunService.getRpMergeInfo(rpGet);
            // An order without merge info fails; only the first returned row is used.
            if (rps.isEmpty()) {
                throw new BusinessException(messageHelper.get("mas.msg.0224"));
            }
            DataRow rp = rps.get(0);
            //合单或者合单退补
            if (rpList.size() != 1 && rp.getString("lb_code").equals(rp.getString("rp_lb_code"))) {
                // With more than one order, an order whose merge lot equals its own lot must have
                // no accumulated-lot record. When the manufacturing order uses jobs with job lots,
                // it must also have no active job lot.
                DataRow rpCheck = new DataRowImpl();
                rpCheck.addAll(params);
                rpCheck.setString("lb_code",rp.getString("rp_lb_code"));
                //库存档，批次校验
                this.hasAccLbCheck(rpCheck);
                //检验生产任务使用，库存是否可拆
                if (moInfo.getString("use_job").equals("y") && moInfo.getString("use_job_lb").equals("y")) {
                    this.checkJobLbStat(rpCheck);
                }
            }

            // Running total of merge_qty; e.g. orders with 20, 30 and 10 give new_Lb_qty 60.
            LbNum = NumberUtils.add(LbNum,rp.getNumeric("merge_qty"));
            // The first order that brings its own lot fixes the merge lot and merge order. For A
            // without a lot, B with L2 and C with L3, L2 and B are chosen, and mergeRp later
            // zeroes L3.
            if ("".equals(mergeLbCode) && rp.existsAndNotEmpty("rp_lb_code")) {
                mergeLbCode = rp.getString("rp_lb_code");
                mergeRpCode = rp.getString("rp_code");
            }

            // Saved on the request row for mergeRp to read.
            rpRow.setObject("rp_info",rp);
            //如果工单是退补工单对于库存相同判定
            if (2 == moInfo.getInt("mo_type")) {
                String lbSql = "select a.rp_code,a.org_code,a.mo_code,b.rma_code from mas_rp_hd a \n" +
                        "left join mes_mo_lb b on a.lb_code = b.lb_code and a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
                        "where a.rp_code =:rp_code and a.org_code =:org_code \n";
                // Compared with the reference rma_code; a missing row on either side skips the
                // comparison.
                DataRow lbInfo = masterDaoHelper.selectOne(lbSql,rpRow);
                if (null!= lbInfo && null != firstInfo && !rmaCode.equals(lbInfo.getString("rma_code"))) {
                    String str1=firstLb;
                    String str2=lbInfo.getString("lb_code");
                    String str3=checkHelper.getColumnNameAndValue(firstInfo, "rma_code");
                    String str4=checkHelper.getColumnNameAndValue(lbInfo, "rma_code");
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0325",new Object[]{str1,str3,str2,str4}));
                }
            }
            // With more than one order, a lot listed as new_lb_code in mes_mo_tflb is rejected;
            // this reads rp_lb_code from the request row, not from rp_info.
            if(rpList.size() != 1&& rpList.get(i).existsAndNotEmpty("rp_lb_code")){
                DataRow checkNow = new DataRowImpl();
                checkNow.addAll(params);
                checkNow.setString("lb_code",rpList.get(i).getString("rp_lb_code"));
                String sql = "select lb.new_lb_code from mes_mo_tflb lb  \n" +
                        "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.new_lb_code=:lb_code";
                DataRow dataRow = masterDaoHelper.selectOne(sql, checkNow);
                if(dataRow != null){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0347",new Object[]{checkNow.getString("lb_code")}));
                }
            }
        }
        // Results handed to mergeRp through the same params object.
        params.setString("merge_lb_code",mergeLbCode);
        params.setString("merge_rp_code",mergeRpCode);
        params.setString("mo_tpwp_id",moTpwpId);
        params.setNumeric("new_Lb_qty",LbNum);
        // 校验合单后数量不能大于标准批量
        if(rpList.size() == 1 && rpList.get(0).getObject("rp_info", DataRow.class).existsAndNotEmpty("rp_lb_code")){
            // A single order with its own lot skips the quantity cap when that lot is a
            // split-created new lot in mes_mo_tflb. Otherwise the total must not exceed lb_stdqty;
            // e.g. 60 against 50 fails with mas.msg.0225.
            DataRow checkNow = new DataRowImpl();
            checkNow.addAll(params);
            checkNow.setString("lb_code",rpList.get(0).getObject("rp_info", DataRow.class).getString("rp_lb_code"));
            String sql = "select lb.new_lb_code from mes_mo_tflb lb  \n" +
                    "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.new_lb_code=:lb_code";
            DataRow dataRow = masterDaoHelper.selectOne(sql, checkNow);
            // 拆批的的新批次不校验数量拆批限制
            if(dataRow == null) {
                if(NumberUtils.greater(LbNum,lbStdqty)){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0225", new Object[]{LbNum,lbStdqty}));
                }
            }
        } else {
            // Multiple orders, or a single order whose merge info has no lot, are always capped.
            if(NumberUtils.greater(LbNum,lbStdqty)){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0225",new Object[]{LbNum,lbStdqty}));
            }
        }
    }
    /**
     * 库存任务校验
     */
    private void checkJobLbStat(DataRow dataRow) {
        // Looks for a job lot record of this lot with lb_job_stat 1 under a job of the same
        // manufacturing order and organization. Finding one rejects the merge with the job detail
        // code, lot code and status name.
        String lbSql = " select a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n"
                +"a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime\n"
                +"from mas_mo_job_lb a \n"
                +"left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
                +"left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
                +"where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
        DataRow lbRow = masterDaoHelper.selectOne(lbSql,dataRow);
        if(null != lbRow){
            String sql1 = checkHelper.getColumnNameAndValue(lbRow, "mo_job_dt_code");
            String sql2 = checkHelper.getColumnNameAndValue(lbRow, "lb_code");
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0319", new Object[]{sql1,sql2, messageHelper.getColumn("lb_job_stat"),columnMapHelper.getColumnValueName("lb_job_stat",lbRow.getInt("lb_job_stat"))}));
        }
    }
    /**
     * 累计库存校验
     */
    private void hasAccLbCheck(DataRow dataRow) {
        // Any row in the accumulated-lot table for this lot blocks the merge.
        String accRpSql = "select 1 from mes_mo_lb_acclb where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code\n";
        if(masterDaoHelper.hasData(accRpSql,dataRow)){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0314",new Object[]{dataRow.getString("lb_code")}));
        }
    }
    /**
     * For each cur_lbs row that carries an rp_code, runs mergeRpCheck on a one-order rp_list built
     * from the request's org, order and process; rows without rp_code are skipped. Each checked
     * params row, now carrying the computed merge fields, is collected into merge_info. With one
     * order per call, the multi-order checks in mergeRpCheck do not apply.
     */
    public void rpLbMerge(DataRow params){
        DataTable lbTable = params.getObject("cur_lbs",DataTable.class);
        DataTable merge = new DataTable();
        for (int i = 0;i<lbTable.size();i++){
            DataRow lbRow = lbTable.get(i);
            if (lbRow.existsAndNotEmpty("rp_code")) {
                DataRow mergeCheck = new DataRowImpl();
                mergeCheck.setString("org_code",params.getString("org_code"));
                mergeCheck.setString("mo_code",params.getString("mo_code"));
                mergeCheck.setString("wp_code",params.getString("wp_code"));
                DataTable table = new DataTable();
                // The cur_lbs row itself goes into rp_list, so mergeRpCheck attaches rp_info to
                // it.
                table.add((DataRowImpl) lbRow);
                mergeCheck.setObject("rp_list",table);
                this.mergeRpCheck(mergeCheck);
                merge.add((DataRowImpl) mergeCheck);
            }
        }
        params.setObject("merge_info",merge);
    }
    /**
     * Generates one new lot code of the same lot type as the given lot; fails when the lot is
     * missing or has no lot type.
     */
    private String getNewLb(DataRow params){
        DataRow temp = new DataRowImpl();
        DataRow in = new DataRowImpl();
        String sql = "select global_id,lbtype_code  from mes_mo_lb where lb_code =:lb_code and org_code =:org_code and mo_code =:mo_code";
        temp.setObject("lb_code",params.getObject("lb_code"));
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
        if (null == dataRow) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mo_code", "lb_code"}));
        }
        if (dataRow.existsAndNotEmpty("lbtype_code")) {
            String lbtypeCode = dataRow.getString("lbtype_code");
            // The code generator takes a-prefixed keys; alb_numb 1 requests a single code, and the
            // first returned code is used.
            in.setObject("albtype_code",lbtypeCode);
            in.setObject("aorg_code",params.getObject("org_code"));
            in.setObject("amo_code",params.getObject("mo_code"));
            in.setInt("alb_numb",1);
            List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(in);
            return lbs.get(0);
        } else {
            String msg = messageHelper.getAsFormat("mes.msg.0260", new Object[]{params.getObject("asplit_lb_code")});
            throw new BusinessException(msg);
        }
    }
}
