package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasQcReturnService extends BaseService {

    @Autowired
    private MasRpService masRpService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;


    /**
     * 确认回退
     */
    @MasterTransactional
    public void qcMasFqcLb(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "mo_code"}, 3);
        checkHelper.checkParams(params, new String[]{"sdcl_dts"}, 1);
        // The bs_mo row must exist; it is shared through params as mo_info.
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1);
        params.setObject("mo_info", moInfo);
        if (5 != moInfo.getInt("phase_type")) {
            return;
        }

        DataTable listTable = params.getObject("sdcl_dts", DataTable.class);
        // 批次list
        List<DataRow> updateList = new ArrayList<>(16);
        // 批次插入list
        List<DataRow> insertList = new ArrayList<>(16);
        List<DataRow> updateLbList = new ArrayList<>(16);
        // 总报废
        BigDecimal scrapQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        // 返修数量
        BigDecimal returnQty = BigDecimal.ZERO;

        DataTable thPrTable = new DataTable();

        DataTable mesMoLbMasdts = new DataTable();

        // lbCur and mesMoLb are the same row, so a field set through one is seen through the
        // other.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow lbCur = listTable.get(i);
            DataRow mesMoLb = listTable.get(i);

            // A defect report is only created for failed lots (lbcl_rs 2) that have no scrap_type.
            // Scrapped lots skip it.
            if ((2 == lbCur.getInt("lbcl_rs")
                    && (lbCur.notExistsOrIsEmpty("scrap_type")))) {

                // 获取LBWP信息
                String lbWpSql = "select a.*,b.mo_job_dt_code,b.wc_code,b.team_code,b.lbwp_pass_qty,b.lbwp_iw_qty\n" +
                        ",b.lbwp_pw_qty,b.lbwp_qc_qty,b.lbwp_bad_qty,b.lb_work_type,b.check_stat,b.qctp_code \n" +
                        ",b.cl_code,b.rp_code,b.start_job_qty \n" +
                        "from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n" +
                        " where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code order by a.created_date desc";
                // This is the lot's latest lbwp record. The lot must already have one, because
                // mo_tpwp_id and lbwp_id are read from it.
                DataRow lbwpData = masterDaoHelper.selectOne(lbWpSql, lbCur);
                DataRow rpInfo = new DataRowImpl();
                rpInfo.setString("org_code", params.getString("org_code"));
                rpInfo.setString("mo_code", params.getString("mo_code"));
                rpInfo.setString("wp_code", params.getString("qc_wp_code"));
                rpInfo.setString("mo_tpwp_id", lbwpData.getString("mo_tpwp_id"));
                rpInfo.setString("lb_code", lbCur.getString("lb_code"));
                rpInfo.setNumeric("lb_qty", lbCur.getNumeric("lb_qty"));
                rpInfo.setString("lbwp_id", lbwpData.getString("lbwp_id"));
                //创建不良信息
                DataRow qcLpnRow = new DataRowImpl();
                String qcLpnSql = "select b.lpn,a.* from qc_cl_proc a \n" +
                        "left join qc_cl_lpn b on a.cl_code = b.cl_code and a.lpn_seq = b.seq \n" +
                        "and a.org_code = b.org_code \n" +
                        "where a.cl_code =:cl_code and a.org_code =:org_code and b.lpn =:lpn ";
                qcLpnRow.setString("cl_code", params.getString("cl_code"));
                qcLpnRow.setString("org_code", params.getString("org_code"));
                qcLpnRow.setString("lpn", lbCur.getString("lb_code"));
                DataTable qcLpn = masterDaoHelper.select(qcLpnSql, qcLpnRow);
                if (!qcLpn.isEmpty()) {
                    DataTable ngTable = new DataTable();
                    for (int j = 0; j < qcLpn.size(); j++) {
                        // Each non-empty qc_value becomes one defect item and is used as both
                        // cause and item code. When no inspection row matches the lot, rpInfo gets
                        // no ng_item at all.
                        if (qcLpn.get(j).existsAndNotEmpty("qc_value")) {
                            DataRow ngItem = new DataRowImpl();
                            ngItem.setString("ng_cause", qcLpn.get(j).getString("qc_value"));
                            ngItem.setString("ng_item_code", qcLpn.get(j).getString("qc_value"));
                            ngTable.add((DataRowImpl) ngItem);
                        }
                    }
                    rpInfo.setObject("ng_item", ngTable);
                }
                // 检查报工数据
                masRpService.rpInfoCreateCheck(rpInfo);

                // 创建不良信息
                masRpService.rpInfoCreate(rpInfo);

            }

            String sql = "select * from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            // lb may be null. That decides below whether the lot master is inserted or updated,
            // and a found row is kept in mesMoLbMasdts for setLbMasHeats.
            DataRow lb = masterDaoHelper.selectOne(sql, mesMoLb);
            if (null != lb) {
                mesMoLbMasdts.add((DataRowImpl) lb);
            }

            String lbSql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            // The lot must exist in mes_mo_lb, because its fields are read without a null check.
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, mesMoLb);
            // A lot with lb_qty 0 gets its quantity restored. For cpx packs it is wp_sp_qty +
            // wp_rp_qty + wp_mj_qty + wp_rw_qty (for example 2 + 1 + 0 + 3 = 6); otherwise it
            // takes the submitted lb_qty. lbRow is updated in memory as well, so the totals below
            // use the restored quantity.
            if (NumberUtils.equal(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow updateMesMoLb = DataRowImpl.create();
                updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                updateMesMoLb.setObject("old_lb_qty", lbRow.getObject("lb_qty"));
                if (lbRow.getString("is_cpx_pack").equals("y")) {
                    BigDecimal num1 = NumberUtils.add(lbRow.getNumeric("wp_sp_qty"),
                            lbRow.getNumeric("wp_rp_qty"),
                            lbRow.getNumeric("wp_mj_qty"),
                            lbRow.getNumeric("wp_rw_qty"));
                    updateMesMoLb.setObject("lb_qty", num1);
                    updateLbList.add(updateMesMoLb);
                    lbRow.setNumeric("lb_qty", num1);

                } else {
                    updateMesMoLb.setObject("lb_qty", mesMoLb.getObject("lb_qty"));
                    updateLbList.add(updateMesMoLb);
                    lbRow.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                }

            } else {
                //报废更新工单报废数
                if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                    scrapQty = NumberUtils.add(scrapQty, lbRow.getNumeric("lb_qty"));
                }
            }


            // Unlike scrapQty, ngQty counts every scrapped lot, including restored ones.
            if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                ngQty = NumberUtils.add(ngQty, lbRow.getNumeric("lb_qty"));
            }

            // If there is no lot master yet, one is inserted. Passed lots (lbcl_rs 1) get
            // wp_flow_stat 1 and others get 0.
            if (null == lb) {
                DataRow addLb = new DataRowImpl();
                addLb.setObject("org_code", params.getObject("org_code"));
                addLb.setObject("mo_code", params.getObject("mo_code"));
                addLb.setObject("lb_code", mesMoLb.getString("lb_code"));
                addLb.setObject("wp_pass_qty", BigDecimal.ZERO);
                addLb.setObject("lb_is_out", "n");
                addLb.setObject("isrp_tpwp", "n");

                //合格进入工序跳转
                if (1 == mesMoLb.getInt("lbcl_rs")) {
                    addLb.setObject("wp_flow_stat", 1);
                } else {
                    addLb.setObject("wp_flow_stat", 0);
                }
                addLb.setObject("lb_stat", 0);
                // scrap_type is copied when ng_deal_type is 3, and again whenever the submitted
                // value is non-empty. A non-empty scrap_type is therefore kept even for other deal
                // types.
                if (3 == mesMoLb.getInt("ng_deal_type")) {
                    addLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                } else {
                    addLb.setObject("scrap_type", null);
                }
                if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                    addLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                }
                setLbMasHeats(mesMoLb, listTable, addLb, mesMoLbMasdts, null);
                insertList.add(addLb);
            } else {
                //不合格更新
                if (2 == mesMoLb.getInt("lbcl_rs")
                        && 3 == mesMoLb.getInt("ng_deal_type")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_scrap_type", lb.getObject("scrap_type"));
                    updateMesMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                    if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                        updateMesMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                        lb.setObject("old_scrap_type", lb.getObject("scrap_type"));
                    }
                    setLbMasHeats(mesMoLb, listTable, updateMesMoLb, mesMoLbMasdts, lb);
                    updateList.add(updateMesMoLb);
                } else if (1 == mesMoLb.getInt("lbcl_rs")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_wp_flow_stat", lb.getObject("wp_flow_stat"));
                    updateMesMoLb.setObject("wp_flow_stat", 1);
                    updateList.add(updateMesMoLb);
                }
            }

            // returnQty sums every failed lot, scrapped or not.
            if (2 == lbCur.getInt("lbcl_rs")) {
                returnQty = NumberUtils.add(returnQty, lbRow.getNumeric("lb_qty"));
            }

            // For lots packed with is_cpx_pack "y", the same lot code under the org's other work
            // orders is updated too. Their quantities are totalled in thPrTable, with one row per
            // mo_code, so each of those work orders' progress is adjusted below.
            if (lbRow.getString("is_cpx_pack").equals("y")) {
                String lbThSql = "select a.*,b.scrap_type,b.wp_flow_stat from mes_mo_lb a \n" +
                        " left join mes_mo_lb_mas b on a.mo_code=b.mo_code and a.org_code = b.org_code \n" +
                        " and a.lb_code = b.lb_code where a.org_code =:org_code and a.mo_code <>:mo_code and a.lb_code =:lb_code ";
                DataTable lbThTable = masterDaoHelper.select(lbThSql, mesMoLb);
                for (DataRow row : lbThTable.getRows()) {
                    // thPrTable is searched by mo_code, so each work order gets one totals row
                    // that is reused across lots.
                    List<DataRow> list = thPrTable.stream().filter(res -> res.getString("mo_code").equals(row.getString("mo_code"))).collect(Collectors.toList());
                    DataRow curPr = null;
                    if (list.isEmpty()) {
                        curPr = new DataRowImpl();
                        curPr.setString("mo_code", row.getString("mo_code"));
                        curPr.setString("org_code", row.getString("org_code"));
                        curPr.setNumeric("ng_qty", BigDecimal.ZERO);
                        curPr.setNumeric("scrap_qty", BigDecimal.ZERO);
                        curPr.setNumeric("return_qty", BigDecimal.ZERO);
                        thPrTable.add((DataRowImpl) curPr);
                    } else {
                        curPr = list.get(0);
                    }
                    BigDecimal curNgQty = BigDecimal.ZERO;
                    BigDecimal curScrapQty = BigDecimal.ZERO;
                    BigDecimal curReturnQty = BigDecimal.ZERO;
                    // This applies the same zero-quantity restore rule as for the submitted lot,
                    // to the other work order's copy.
                    if (NumberUtils.equal(row.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        DataRow updateMesMoLb = DataRowImpl.create();
                        updateMesMoLb.setObject("old_org_code", row.getObject("org_code"));
                        updateMesMoLb.setObject("old_mo_code", row.getObject("mo_code"));
                        updateMesMoLb.setObject("old_lb_code", row.getObject("lb_code"));
                        updateMesMoLb.setObject("old_lb_qty", row.getObject("lb_qty"));
                        BigDecimal num1 = NumberUtils.add(row.getNumeric("wp_sp_qty"),
                                row.getNumeric("wp_rp_qty"),
                                row.getNumeric("wp_mj_qty"),
                                row.getNumeric("wp_rw_qty"));
                        updateMesMoLb.setObject("lb_qty", num1);
                        updateLbList.add(updateMesMoLb);
                        row.setNumeric("lb_qty", num1);
                    } else {
                        // 报废更新工单报废数
                        if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                            // The per-row amounts are assigned rather than summed here. They are
                            // added into curPr at the end of each pass.
                            curScrapQty = row.getNumeric("lb_qty");
                        }
                    }
                    //不合格更新
                    if (2 == mesMoLb.getInt("lbcl_rs")
                            && 3 == mesMoLb.getInt("ng_deal_type")) {
                        DataRow updateThMoLb = DataRowImpl.create();
                        updateThMoLb.setObject("old_org_code", row.getObject("org_code"));
                        updateThMoLb.setObject("old_mo_code", row.getObject("mo_code"));
                        updateThMoLb.setObject("old_lb_code", row.getObject("lb_code"));
                        updateThMoLb.setObject("old_scrap_type", row.getObject("scrap_type"));
                        updateThMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                        updateList.add(updateThMoLb);
                    } else if (1 == mesMoLb.getInt("lbcl_rs")) {
                        DataRow updateThMoLb = DataRowImpl.create();
                        updateThMoLb.setObject("old_org_code", row.getObject("org_code"));
                        updateThMoLb.setObject("old_mo_code", row.getObject("mo_code"));
                        updateThMoLb.setObject("old_lb_code", row.getObject("lb_code"));
                        updateThMoLb.setObject("old_wp_flow_stat", row.getObject("wp_flow_stat"));
                        updateThMoLb.setObject("wp_flow_stat", 1);
                        updateList.add(updateThMoLb);
                    }

                    if (2 == lbCur.getInt("lbcl_rs")) {
                        curReturnQty = row.getNumeric("lb_qty");
                    }

                    if (mesMoLb.existsAndNotEmpty("scrap_type")) {
                        curNgQty = row.getNumeric("lb_qty");
                    }
                    curPr.setNumeric("ng_qty", NumberUtils.add(curPr.getNumeric("ng_qty"), curNgQty));
                    curPr.setNumeric("scrap_qty", NumberUtils.add(curPr.getNumeric("scrap_qty"), curScrapQty));
                    curPr.setNumeric("return_qty", NumberUtils.add(curPr.getNumeric("return_qty"), curReturnQty));
                }
            }


            // This applies only to lots without src_lb_code. If the lot's current lbwp has no mas
            // record yet, one is written. The lot quantity goes into exactly one column: pass for
            // passed lots; iw for scrap_type 1, pw for scrap_type 2 and qc for any other
            // scrap_type under ng_deal_type 3; bad otherwise.
            if (lbRow.notExistsOrIsEmpty("src_lb_code")) {
                String lbWpSql = " select 1 from mes_mo_lbwp_mas where lbwp_id = \n" +
                        " (select lbwp_id from mes_mo_lb where lb_code =:lb_code and org_code=:org_code and mo_code =:mo_code)";
                if (!masterDaoHelper.hasData(lbWpSql, lbRow)) {
                    String sqlLbwp = "select a.org_code,a.mo_code,a.lb_qty,a.lb_sku_code,a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,\n" +
                            "a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.lbwp_pbdate,a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,\n" +
                            "a.is_tf_lb,a.new_lbtype_code,a.new_lb_code,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.cur_wvalue,\n" +
                            "wp_flow_stat,retest_stat,is_wp_cmp,bat_lbwp_id,et_side,track_num,sd_cl_user,sd_cl_date,\n" +
                            "a.pallet_code,a.rework_tp_code,a.pre_mo_tpwp_id,a.pre_wp_code,a.remark,a.lbwp_id,a.lb_code\n" +
                            "from mes_mo_lbwp a \n" +
                            "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code and a.lbwp_id = \n" +
                            " (select lbwp_id from mes_mo_lb where lb_code =:lb_code and org_code=:org_code and mo_code =:mo_code)";
                    DataRow dataRow = masterDaoHelper.selectOne(sqlLbwp, lbRow);
                    if (null != dataRow) {
                        DataRow p = DataRowImpl.create();
                        p.addAll(dataRow);
                        p.setObject("lbwp_pass_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_iw_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_pw_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_qc_qty", BigDecimal.ZERO);
                        p.setObject("lbwp_bad_qty", BigDecimal.ZERO);
                        if (1 == mesMoLb.getInt("lbcl_rs")) {
                            p.setObject("lbwp_pass_qty", dataRow.getObject("lb_qty"));
                        } else {
                            if (3 == mesMoLb.getInt("ng_deal_type")) {
                                if (1 == mesMoLb.getInt("scrap_type")) {
                                    p.setObject("lbwp_iw_qty", dataRow.getObject("lb_qty"));
                                } else if (2 == mesMoLb.getInt("scrap_type")) {
                                    p.setObject("lbwp_pw_qty", dataRow.getObject("lb_qty"));
                                } else { // 其他几种
                                    p.setObject("lbwp_qc_qty", dataRow.getObject("lb_qty"));
                                }
                            } else {
                                p.setObject("lbwp_bad_qty", dataRow.getObject("lb_qty"));
                            }
                        }
                        p.setObject("lb_work_type", 2);
                        p.setObject("check_stat", 3);
                        // Heat fields are copied only when the lot master existed before this
                        // call.
                        if (null != lb) {
                            p.setObject("heat_code", lb.getObject("heat_code"));
                            p.setObject("heat_lotno", lb.getObject("heat_lotno"));
                        }
                        masterDaoHelper.insertTable("mes_mo_lbwp_mas", p);
                        // The same row is written to mes_mo_lbwp_sub with a freshly generated id.
                        p.setString("lbwp_sub_id", uuidHelper.next());
                        masterDaoHelper.insertTable("mes_mo_lbwp_sub", p);
                    }
                }
            }
        }

        // The batched writes come after the loop: master updates, then master inserts, then
        // mes_mo_lb quantity updates.
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", updateList);
        }

        if (insertList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_mas", insertList);
        }


        if (updateLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateLbList);
        }
        // This second pass runs after the batched writes, so it re-reads mes_mo_lb with any
        // restored quantities. For lots with src_lb_code and no lbwp_sub row, the lot's lbwp rows
        // are deleted and rebuilt. wp_rs is 0 for failed lots and 1 otherwise.
        for (int i = 0; i < listTable.size(); i++) {
            DataRow mesMoLb = listTable.get(i);
            String lbSql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, mesMoLb);
            if (lbRow.existsAndNotEmpty("src_lb_code")) {
                String lbCurSql = "select 1 from mes_mo_lbwp_sub where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code";
                if (!masterDaoHelper.hasData(lbCurSql, lbRow)) {
                    String deleteSql = "delete from mes_mo_lbwp where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code";
                    masterDaoHelper.update(deleteSql, lbRow);

                    // These values are written into the submitted row itself, so later steps that
                    // use listTable see params' org_code and mo_code here.
                    mesMoLb.setString("org_code", params.getString("org_code"));
                    mesMoLb.setString("mo_code", params.getString("mo_code"));
                    mesMoLb.setString("src_lb_code", lbRow.getString("src_lb_code"));
                    if (2 == mesMoLb.getInt("lbcl_rs")) {
                        mesMoLb.setInt("wp_rs", 0);
                    } else {
                        mesMoLb.setInt("wp_rs", 1);
                    }

                    masReportWorkPublicFunService.addLbWpInfo(mesMoLb);
                }
            }
        }


        // 更新工单生产进度信息
        DataRow curPr = new DataRowImpl();
        curPr.setString("mo_code", moInfo.getString("mo_code"));
        curPr.setString("org_code", moInfo.getString("org_code"));
        curPr.setNumeric("ng_qty", ngQty);
        curPr.setNumeric("scrap_qty", scrapQty);
        curPr.setNumeric("return_qty", returnQty);
        thPrTable.add((DataRowImpl) curPr);

        // For each work order, the bs_mo_tpwp_mas row for qc_wp_code must exist. Its progress row
        // is taken from bs_mo_prog_wp joined to a non-cancelled schedule and is expected to be
        // present.
        for (DataRow row : thPrTable.getRows()) {
            DataRow wpRow = new DataRowImpl();
            wpRow.setString("mo_code", row.getString("mo_code"));
            wpRow.setString("org_code", row.getString("org_code"));
            wpRow.setString("wp_code", params.getString("qc_wp_code"));
            DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", wpRow, 1);

            String progSql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw\n" +
                    " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code\n" +
                    " and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                    " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmsw.is_cancel = 'n' ";
            DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(progSql, wpInfo);

            BigDecimal curNgQty = row.getNumeric("ng_qty");
            BigDecimal curScrapQty = row.getNumeric("scrap_qty");
            BigDecimal curReturnQty = row.getNumeric("return_qty");


            // 更新工单流程进度信息
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));


            // wp_scqty is raised by the scrap total, while wp_ngqty and wp_tqty are lowered by the
            // ng and return totals. Each result is floored at zero: wp_ngqty 5 with ng 8 gives 0,
            // not -3.
            BigDecimal wpScqty = NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_scqty"), curScrapQty);
            if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                wpScqty = BigDecimal.ZERO;
            }
            updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
            updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);

            BigDecimal oldNgQty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), curNgQty);

            if (NumberUtils.lessEqual(oldNgQty, BigDecimal.ZERO)) {
                oldNgQty = BigDecimal.ZERO;
            }

            updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
            updateBsMoProgWp.setNumeric("wp_ngqty", oldNgQty);

            BigDecimal oldTQty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), curReturnQty);

            if (NumberUtils.lessEqual(oldTQty, BigDecimal.ZERO)) {
                oldTQty = BigDecimal.ZERO;
            }
            updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
            updateBsMoProgWp.setNumeric("wp_tqty", oldTQty);
            masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);


            // 更新工单进度信息
            String moProgSql = "select org_code,mo_code,seq,scrap_qty from bs_mo_prog where mo_code =:mo_code and org_code =:org_code\n" +
                    "  order by created_date desc  ";
            // The latest bs_mo_prog row (by created_date) is taken from moInfo on every pass, and
            // its scrap_qty is raised without a floor.
            DataRow moProg = masterDaoHelper.selectOne(moProgSql, moInfo);

            DataRow updatemoProg = DataRowImpl.create();
            updatemoProg.setObject("old_org_code", moProg.getObject("org_code"));
            updatemoProg.setObject("old_mo_code", moProg.getObject("mo_code"));
            updatemoProg.setObject("old_seq", moProg.getObject("seq"));
            BigDecimal Scqty = NumberUtils.add(moProg.getNumeric("scrap_qty"), curScrapQty);
            updatemoProg.setObject("old_scrap_qty", moProg.getObject("scrap_qty"));
            updatemoProg.setNumeric("scrap_qty", Scqty);
            masterDaoHelper.updateTable("bs_mo_prog", updatemoProg);
        }
        moInStore(params);
        // 增加报废上阶工单
        for (int i = 0; i < listTable.size(); i++) {
            DataRow mesMoLb = listTable.get(i);
            masMoJobCommonService.checkLbScrapUpJob(mesMoLb);
            masMoJobCommonService.saveLbScrapUpJob(mesMoLb);

        }
    }

}
