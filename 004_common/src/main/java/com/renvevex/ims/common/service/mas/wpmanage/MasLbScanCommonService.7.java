package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turns a sampling record into sampled-batch rows in mes_mo_sdcl_lb and mes_mo_sdcl_flb, and
 * raises a final inspection when QC is enabled.
 */
public class MasLbScanCommonService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    @Autowired
    private GrantHelper grantHelper;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private RpMergeService rpMergeService;

    @Autowired
    private MasRevokeWpScanService masRevokeWpScanService;

    @Autowired
    protected BsMoLbRpService bsMoLbRpService;

    /**
     * 处理抽检批次
     *
     * @param mesMoSdclDataRow
     */
    private void dealSdLbs(final DataRow mesMoSdclDataRow) {
        final DataTable sdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        final List<String> lbCodeList = sdclLbDataTable.stream().map(sdclLb -> sdclLb.getString("lb_code")).collect(Collectors.toList());

        // Codes are queried in chunks of 500 so each IN list stays bounded; 1,200 codes make
        // chunks of 500, 500 and 200.
        List<List<String>> childList = BsUtils.splitList(lbCodeList, 500);
        final List<DataRowImpl> curMesMolbs = new ArrayList<>(sdclLbDataTable.size());
        final List<DataRowImpl> otherMesMoLbs = new ArrayList<>();
        final DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));

        // 抽检批信息
        for (int i = 0; i < sdclLbDataTable.size(); i++) {
            // 批次存在返工单时，合并返工并撤销工序扫描
            final DataRow accDataRow = DataRowImpl.create();
            accDataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            accDataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            accDataRow.setString("lb_code", sdclLbDataTable.get(i).getString("lb_code"));
            // 返工
            final String curSql = "select global_id, org_code, mo_code, lb_code, heat_code, heat_lotno, wp_pass_qty, lb_is_out, isrp_tpwp, rp_code, created_by, created_date, updated_by, updated_date, wp_flow_stat, scrap_type, lb_stat, wp_flow_qty from mes_mo_lb_mas \n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
            final DataRow mesMoLbMas = masterDaoHelper.selectOne(curSql, accDataRow);
            // Only batches whose mes_mo_lb_mas row has an rp_code go through rework merging; a
            // missing row or an empty rp_code skips the batch.
            if (null != mesMoLbMas && mesMoLbMas.existsAndNotEmpty("rp_code")) {
                final DataRow rp = new DataRowImpl();
                rp.setString("org_code", mesMoLbMas.getString("org_code"));
                rp.setString("mo_code", mesMoLbMas.getString("mo_code"));
                rp.setString("wp_code", mesMoSdclDataRow.getString("wp_code"));
                DataTable table = new DataTable();
                table.add((DataRowImpl) mesMoLbMas);
                rp.setObject("rp_list", table);
                // The merge check runs before the merge, so a failed check stops this batch before
                // any merge is written.
                rpMergeService.mergeRpCheck(rp);
                rpMergeService.mergeRp(rp);
                DataRow params = rp;
                final DataTable rpList = params.getObject("rp_list", DataTable.class);
                final DataRow rpRow = rpList.get(0);
                DataRow rpInfo = checkHelper.checkData("mas_rp_hd", rpRow, 1L);
                // The revoke is only considered when the merge leaves exactly one rework row and
                // its rp_lb_code equals its lb_code.
                if (rpList.size() == 1 && rpInfo.existsAndNotEmpty("rp_lb_code") && rpInfo.getString("rp_lb_code").equals(rpInfo.getString("lb_code"))) {
                    DataRow wpInfo = bsMoLbRpService.getFirstRpWPInfo(rpInfo);
                    DataRow firstRpInfo = wpInfo.getObject("rp_info", DataRow.class);
                    DataRow moWp = checkHelper.checkData("bs_mo_tpwp", params, 1L);
                    DataRow lbRow = checkHelper.checkData("mes_mo_lb", rpRow, 1L);
                    // Scans are revoked only when the first rework step's tp_seq is at or after
                    // the current wp_code's tp_seq, for example 30 against 20.
                    if (null != wpInfo && wpInfo.getLong("tp_seq") >= moWp.getLong("tp_seq")) {
                        DataRow revoke = new DataRowImpl();
                        revoke.addAll(lbRow);
                        revoke.addAll(params);
                        revoke.setString("revoke_wp_code", params.getString("wp_code"));
                        revoke.setString("cl_cause", messageHelper.get("mas.msg.0648"));
                        revoke.setString("is_rp_merge", "y");
                        revoke.setObject("rp_wp_info", wpInfo);
                        revoke.setObject("rp_info", firstRpInfo);
                        DataTable tables = new DataTable();
                        tables.add((DataRowImpl) lbRow);
                        revoke.setObject("cur_lbs", tables);
                        masRevokeWpScanService.submitLb(revoke);
                    }
                }
            }
        }
        // 当前抽检批次信息
        for (final List<String> lbCodes : childList) {
            // dataRow is shared by every query below, so lb_code is overwritten for each chunk and
            // later holds a single code for the error message.
            dataRow.setObject("lb_code", lbCodes);
            final String sql = "select lb.lb_code, lb.lb_qty, lb.is_cpx_pack from mes_mo_lb lb\n " +
                    " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.created_date between :before_date and :after_date and lb.wp_rs = 1 and lb.lb_code in (:lb_code)";

            final DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                curMesMolbs.addAll(dataTable.getRows());
            }
        }

        // 复合包装且有被其他工单拆批/扫描的，查询其他工单的批次
        final List<DataRowImpl> cpxPackMesMoLbList = curMesMolbs.stream().filter(curMesMolb -> "y".equals(curMesMolb.getString("is_cpx_pack"))).collect(Collectors.toList());

        if (cpxPackMesMoLbList.size() > 0) {
            final List<String> cpxLbCodeList = cpxPackMesMoLbList.stream().map(cpxPackMesMoLb -> cpxPackMesMoLb.getString("lb_code")).collect(Collectors.toList());
            childList = BsUtils.splitList(cpxLbCodeList, 500);

            for (final List<String> lbCodes : childList) {
                dataRow.setObject("lb_code", lbCodes);
                final String sql = "select lb.lb_code, lb.lb_qty from mes_mo_lb lb\n " +
                        " where lb.org_code =:org_code and lb.mo_code <>:mo_code and lb.lb_code in (:lb_code) and lb.wp_rs = 1";

                final DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    otherMesMoLbs.addAll(dataTable.getRows());
                }
            }

            if (otherMesMoLbs.size() > 0) {
                final Map<String, List<DataRowImpl>> mesMoLbGrp = otherMesMoLbs.stream().collect(Collectors.groupingBy(mesMoLb -> mesMoLb.getString("lb_code")));

                // A composite-pack batch's lb_qty becomes its own quantity plus every other MO's
                // row with the same code: 100 here with 30 and 20 elsewhere gives 150.
                for (final DataRowImpl cpxPackLb : cpxPackMesMoLbList) {
                    if (mesMoLbGrp.containsKey(cpxPackLb.getString("lb_code"))) {
                        final List<DataRowImpl> cpxLbList = mesMoLbGrp.get(cpxPackLb.getString("lb_code"));
                        BigDecimal lbQty = cpxPackLb.getNumeric("lb_qty");
                        for (final DataRowImpl cpxLb : cpxLbList) {
                            lbQty = NumberUtils.add(lbQty, cpxLb.getNumeric("lb_qty"));
                        }
                        cpxPackLb.setNumeric("lb_qty", lbQty);
                    }
                }
            }
        }

        // Only batches created in the date window with wp_rs = 1 are found; the first input code
        // without a match raises the undefined-column error. Duplicate input codes make the sizes
        // differ without raising.
        if (curMesMolbs.size() != lbCodeList.size()) {
            final List<String> existsLbList = curMesMolbs.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            final List<String> notExistsLbList = lbCodeList.stream().filter(lbCode -> !existsLbList.contains(lbCode)).collect(Collectors.toList());
            if (notExistsLbList.size() > 0) {
                dataRow.setString("lb_code", notExistsLbList.get(0));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "mo_code", "lb_code"}));
            }
        }

        // 数据检查 begin

        checkSdLb(mesMoSdclDataRow, curMesMolbs);

        // 数据检查 end

        final int clLevType = mesMoSdclDataRow.getInt("cl_lev_type");
        // Batch level: only the first found batch decides cl_lb_type. The value is 1 by default
        // and 2 when it has a split or merge record. It becomes 3 when it has a receive record,
        // which replaces 2.
        if (1 == clLevType) {
            // 批次级别
            mesMoSdclDataRow.setString("new_lb_code", curMesMolbs.get(0).getString("lb_code"));
            // 判断批次是否可剔除  是否拆分、合并
            String sql = "select 1 from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and tf_src_type not in (2, 3)";
            if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                mesMoSdclDataRow.setInt("cl_lb_type", 2); // 包含合并、拆分
            } else {
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }

            // 判断批次是否可剔除  是否有批次接收时重复数据
            mesMoSdclDataRow.setString("lb_code", curMesMolbs.get(0).getString("lb_code"));
            sql = "select 1 from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date and lb_code =:lb_code";
            if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                mesMoSdclDataRow.setInt("cl_lb_type", 3); // 包含重复批次数据
            }

            for (final DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
                final List<DataRowImpl> temp = curMesMolbs.stream().filter(mesMoLb -> mesMoLb.getString("lb_code").equals(mesMoSdclLb.getString("lb_code"))).collect(Collectors.toList());
                // get(0) cannot fail here, because the count check above ensures every input code
                // was found.
                mesMoSdclLb.setNumeric("lb_qty", temp.get(0).getNumeric("lb_qty"));
            }
        } else if (2 == clLevType) {
            // 内含物级别
            childList = BsUtils.splitList(lbCodeList, 500);

            final List<DataRowImpl> tfLbList = new ArrayList<>(lbCodeList.size());
            for (final List<String> grp : childList) {
                dataRow.setObject("lb_code", grp);
                final String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code, 1 wp_rs from mes_mo_tflb tf\n" +
                        "  where tf.org_code =:org_code and tf.mo_code =:mo_code and tf.created_date between :before_date and :after_date and tf.new_lb_code in (:lb_code) and tf.tf_src_type not in (2, 3)";

                final DataTable dataTable = masterDaoHelper.select(sqlForInnerLb, dataRow);
                tfLbList.addAll(dataTable.getRows());
            }

            Map<String, List<DataRowImpl>> tfLbGrpByNewLbCode = tfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
            final Set<String> curExtLbCodeSet = tfLbGrpByNewLbCode.keySet();
            for (final DataRowImpl curLb : curMesMolbs) {
                if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                    final List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                    for (final DataRowImpl innerLb : values) {
                        innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                        innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                    }
                }
                // A scanned batch with no inner rows is kept as its own row with new_lb_qty 0, so
                // the quantity check below skips it.
                if (!curExtLbCodeSet.contains(curLb.getString("lb_code"))) {
                    curLb.setNumeric("new_lb_qty", BigDecimal.ZERO); // 新批次数量为零
                    tfLbList.add(curLb);
                }
            }
            sdclLbDataTable.clear();
            sdclLbDataTable.addRows(tfLbList);

            // An inner batch larger than its parent is rejected, for example inner 120 under a
            // parent of 100.
            List<DataRowImpl> temp = sdclLbDataTable.stream().filter(sdclLbDataRow -> NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO) && NumberUtils.greater(sdclLbDataRow.getNumeric("lb_qty"), sdclLbDataRow.getNumeric("new_lb_qty"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1131", temp.get(0).getString("lb_code")));
            }

            // 复合包装查询源批次
            temp = sdclLbDataTable.stream().filter(sdclLb -> "y".equals(sdclLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            // Inner rows of composite packs from other MOs are added too. They take the parent's
            // quantity and is_cpx_pack, with no date window.
            if (temp.size() > 0) {
                final Set<String> extLbCodeSet = temp.stream().map(sdclLb -> sdclLb.getString("ext_lb_code")).collect(Collectors.toSet());
                childList = BsUtils.splitList(new ArrayList<>(extLbCodeSet), 500);

                final String sqlForInnerLb = "select tf.lb_code, tf.lb_qty, tf.new_lb_code ext_lb_code from mes_mo_tflb tf\n" +
                        "  where tf.org_code =:org_code and tf.mo_code !=:mo_code and tf.new_lb_code in (:lb_code) and tf.tf_src_type not in (2, 3)";

                final List<DataRowImpl> cpxPackTfLbList = new ArrayList<>(lbCodeList.size());
                for (final List<String> grp : childList) {
                    dataRow.setObject("lb_code", grp);
                    final DataTable otherSdclLbDataTable = masterDaoHelper.select(sqlForInnerLb, dataRow);
                    if (otherSdclLbDataTable.isNotEmpty()) {
                        cpxPackTfLbList.addAll(otherSdclLbDataTable.getRows());
                    }
                }

                tfLbGrpByNewLbCode = cpxPackTfLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
                for (final DataRowImpl curLb : curMesMolbs) {
                    if (tfLbGrpByNewLbCode.containsKey(curLb.getString("lb_code"))) {
                        final List<DataRowImpl> values = tfLbGrpByNewLbCode.get(curLb.getString("lb_code"));
                        for (final DataRowImpl innerLb : values) {
                            innerLb.setString("is_cpx_pack", curLb.getString("is_cpx_pack"));
                            innerLb.setNumeric("new_lb_qty", curLb.getNumeric("lb_qty"));
                        }
                    }
                }
                sdclLbDataTable.addRows(cpxPackTfLbList);
            }

            mesMoSdclDataRow.setObject("sdcl_dts", sdclLbDataTable);

            // 判断批次是否可剔除  是否拆分、合并
            temp = sdclLbDataTable.stream().filter(sdclLbDataRow -> NumberUtils.greater(sdclLbDataRow.getNumeric("new_lb_qty"), BigDecimal.ZERO)).collect(Collectors.toList());
            if (temp.size() > 0) {
                mesMoSdclDataRow.setString("new_lb_code", temp.get(0).getString("lb_code"));
                String sql = "select 1 from mes_mo_tflb\n" +
                        " where org_code =:org_code and mo_code =:mo_code  and created_date between :before_date and :after_date and new_lb_code =:new_lb_code and tf_src_type not in (2, 3)";
                if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 2);
                } else {
                    mesMoSdclDataRow.setInt("cl_lb_type", 1);
                }
                // 判断批次是否可剔除  是否有批次接收时重复数据
                mesMoSdclDataRow.setString("lb_code", temp.get(0).getString("lb_code"));
                sql = "select 1 from mes_mo_lb_acclb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and created_date between :before_date and :after_date and lb_code =:lb_code";
                if (masterDaoHelper.hasData(sql, mesMoSdclDataRow)) {
                    mesMoSdclDataRow.setInt("cl_lb_type", 3);
                }
            } else {
                mesMoSdclDataRow.setInt("cl_lb_type", 1);
            }
        }

        // In inner mode the total sums the inner rows, including those added from other MOs.
        BigDecimal totalLbQty = BigDecimal.ZERO;
        for (final DataRow mesMoSdclLb : sdclLbDataTable.getRows()) {
            mesMoSdclLb.setString("sdcl_code", mesMoSdclDataRow.getString("sdcl_code"));
            mesMoSdclLb.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            mesMoSdclLb.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            // sku_code must be set before sendQcs, which reads it from each row.
            mesMoSdclLb.setString("sku_code", mesMoSdclDataRow.getString("prod_sku_code"));
            totalLbQty = NumberUtils.add(totalLbQty, mesMoSdclLb.getNumeric("lb_qty"));
        }

        mesMoSdclDataRow.setNumeric("lb_qty", totalLbQty);

        masterDaoHelper.insertTable("mes_mo_sdcl_lb", sdclLbDataTable);
        // These defaults are set after the first insert, so only the second table's rows get them.
        for (final DataRow sdclLb : sdclLbDataTable.getRows()) {
            sdclLb.setInt("lbcl_rs", 0);
            sdclLb.setInt("ng_deal_type", 0);
            sdclLb.setNumeric("clscrap_qty", BigDecimal.ZERO);
            sdclLb.setNumeric("spin_qty", BigDecimal.ZERO);
        }
        masterDaoHelper.insertTable("mes_mo_sdcl_flb", sdclLbDataTable);

        // QC runs last, after both tables are written.
        if (grantHelper.enableQc()) {
            sendQcs(mesMoSdclDataRow);
        }
    }

    /**
     * 检查
     *
     * @param mesMoSdclDataRow
     * @param allMesMolbs
     */
    private void checkSdLb(final DataRow mesMoSdclDataRow, final List<DataRowImpl> allMesMolbs) {
        // 检查工序
        final DataRow mesWpContext = DataRowImpl.create();

        // 初始化信息
        mesWpContext.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        mesWpContext.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        mesWpContext.setString("wp_code", mesMoSdclDataRow.getString("qc_wp_code"));
        mesWpContext.setInt("wp_type", 8);
        mesWpContext.setString("is_lbwp_by_grp", "n");
        final DataTable curLbs = new DataTable();
        curLbs.addRows(allMesMolbs);
        mesWpContext.setObject("cur_lbs", curLbs);
        masLbScanCheckService.check(mesWpContext);
    }


    /**
     * 处理终检记录
     *
     * @param mesMoSdclDataRow
     */
    private void sendQcs(final DataRow mesMoSdclDataRow) {
        // 单据转换
        mesMoSdclDataRow.setInt("lau_type", 7);
        mesMoSdclDataRow.setString("sd_trx_code", mesMoSdclDataRow.getString("mo_code"));
        final DataTable mesMoSdclLbDataTable = mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        final DataTable lpns = new DataTable();
        for (final DataRow mesMoSdclLbDataRow : mesMoSdclLbDataTable.getRows()) {
            final DataRowImpl bsLpnStockDto = new DataRowImpl();
            bsLpnStockDto.setString("lpn", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setString("ext_seq", mesMoSdclLbDataRow.getString("lb_code"));
            bsLpnStockDto.setNumeric("lpn_qty", mesMoSdclLbDataRow.getNumeric("lb_qty"));
            bsLpnStockDto.setString("ext_lpn", mesMoSdclLbDataRow.getString("ext_lb_code"));
            bsLpnStockDto.setString("lotno", mesMoSdclDataRow.getString("prod_lotno"));
            bsLpnStockDto.setString("sku_code", mesMoSdclLbDataRow.getString("sku_code"));
            lpns.add(bsLpnStockDto);
        }
        mesMoSdclDataRow.setObject("lpns", lpns);

        // 终检检查
        qcClCommonService.checkInspectByFqc(mesMoSdclDataRow);

        // 终检保存
        final DataRow returnDataRow = qcClCommonService.saveInspectByFqc(mesMoSdclDataRow);
        // These results are copied back onto the caller's sampling row.
        mesMoSdclDataRow.setString("cl_code", returnDataRow.getString("cl_code"));
        mesMoSdclDataRow.setString("is_sts_qc", returnDataRow.getString("is_sts_qc"));
        mesMoSdclDataRow.setString("is_audit", returnDataRow.getString("is_audit"));
    }
}
