package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turns the LPN results of a QC inspection order, or of its MRB review, into rows for the
 * transaction queue.
 */
public class QcClService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private QcMrbService qcMrbService;

    /**
     * 将质检项目处理写入事务队列
     *
     * @param dataRow 质检单参数（org_code、cl_code、mtrl_code，MRB 时含 mrb_code）
     * @param lauType 检验类型
     * @param isMrb   是否为 MRB 评审结果
     */
    public void insertTrxQueue(DataRow dataRow, Integer lauType, boolean isMrb) {
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // When the order has is_qctrx set to "n", nothing is queued and no transaction code is
        // generated.
        if (Objects.equals(clRow.getString("is_qctrx"), "n")) {
            return;
        }

        BigDecimal passQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal clScrapQty = BigDecimal.ZERO;
        BigDecimal samQty = BigDecimal.ZERO;
        BigDecimal acceptQty = BigDecimal.ZERO;
        BigDecimal returnSupQty = BigDecimal.ZERO;
        BigDecimal refuseQty = BigDecimal.ZERO;
        BigDecimal scrapQty = BigDecimal.ZERO;
        BigDecimal selectPassInStoreQty = BigDecimal.ZERO;
        BigDecimal selectNgInStoreQty = BigDecimal.ZERO;
        BigDecimal selectNgRefuseQty = BigDecimal.ZERO;
        BigDecimal selectNgReturnSupQty = BigDecimal.ZERO;
        BigDecimal selectNgScrapQty = BigDecimal.ZERO;
        BigDecimal maintainQty = BigDecimal.ZERO;
        BigDecimal reworkQty = BigDecimal.ZERO;
        BigDecimal selectNgMaintainQty = BigDecimal.ZERO;
        BigDecimal selectNgReworkQty = BigDecimal.ZERO;
        //获取明细
        String sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        DataTable lpns = masterDaoHelper.select(sql, dataRow);

        // Sampled quantity is summed in both modes, and rows with an empty sam_qty are skipped.
        for (DataRow d : lpns.getRows()) {
            if (d.existsAndNotEmpty("sam_qty")) {
                samQty = NumberUtils.add(samQty, d.getNumeric("sam_qty"));
            }
        }
        if (!isMrb) {
            for (DataRow d : lpns.getRows()) {
                if (d.existsAndNotEmpty("scrap_qty")) {
                    clScrapQty = NumberUtils.add(clScrapQty, d.getNumeric("scrap_qty"));
                }
                // Only lpn_rs 1 and 2 count toward pass or NG. Rows with any other result add
                // nothing here, though their scrap_qty still counts.
                if (d.getInt("lpn_rs") == 1) {
                    passQty = NumberUtils.add(passQty, d.getNumeric("lpn_qty"));
                }
                if (d.getInt("lpn_rs") == 2) {
                    ngQty = NumberUtils.add(ngQty, d.getNumeric("lpn_qty"));
                }
            }
        } else {
            //MRB 评审结果处理
            DataRow mrbParams = DataRowImpl.create();
            mrbParams.setString("org_code", dataRow.getString("org_code"));
            mrbParams.setString("mrb_code", dataRow.getString("mrb_code"));
            DataRow mrbRow = checkHelper.checkData("qc_mrb", mrbParams, 1L);
            // clRow is passed to every insertQueue call, so the MRB code travels with each queued
            // row. When the review has a bad store, it does too; otherwise clRow keeps its own
            // bad_store_code.
            clRow.setString("mrb_code", dataRow.getString("mrb_code"));
            if (mrbRow.existsAndNotEmpty("bad_store_code")) {
                clRow.setString("bad_store_code", mrbRow.getString("bad_store_code"));
            }

            // Get the MRB LPN results
            DataTable mrbLpns = qcMrbService.getMrbLpnResult(dataRow);
            // mrb_rs comes from the review header, so every LPN falls into the same disposition.
            // Only the select dispositions (5 to 8 and 102) split by each LPN's lpn_rs, with 2 as
            // NG and any other value as pass.
            for (DataRow d : mrbLpns.getRows()) {
                if (mrbRow.getInt("mrb_rs") == 1) {// 接收
                    acceptQty = NumberUtils.add(acceptQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 2) {// 退货
                    returnSupQty = NumberUtils.add(returnSupQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 3) {// 拒收
                    refuseQty = NumberUtils.add(refuseQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 4) {// 报废
                    scrapQty = NumberUtils.add(scrapQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 5) {// 挑选入库
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgInStoreQty = NumberUtils.add(selectNgInStoreQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 6) {// 挑选拒收
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgRefuseQty = NumberUtils.add(selectNgRefuseQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 7) {// 挑选退货
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgReturnSupQty = NumberUtils.add(selectNgReturnSupQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 8) {// 挑选报废
                    if (d.getInt("lpn_rs") == 2) {
                        selectNgScrapQty = NumberUtils.add(selectNgScrapQty, d.getNumeric("lpn_qty"));
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                } else if (mrbRow.getInt("mrb_rs") == 100) {// 维修
                    maintainQty = NumberUtils.add(maintainQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 101) {// 重工
                    reworkQty = NumberUtils.add(reworkQty, d.getNumeric("lpn_qty"));
                } else if (mrbRow.getInt("mrb_rs") == 102) {// 既有合格，又有不合格
                    if (d.getInt("lpn_rs") == 2) {
                        if (d.getInt("ng_deal_type") == 1) {// 维修
                            selectNgMaintainQty = NumberUtils.add(selectNgMaintainQty, d.getNumeric("lpn_qty"));
                        } else if (d.getInt("ng_deal_type") == 2) {// 重工
                            selectNgReworkQty = NumberUtils.add(selectNgReworkQty, d.getNumeric("lpn_qty"));
                        } else if (d.getInt("ng_deal_type") == 3) {//报废
                            selectNgScrapQty = NumberUtils.add(selectNgScrapQty, d.getNumeric("lpn_qty"));
                        }
                    } else {
                        selectPassInStoreQty = NumberUtils.add(selectPassInStoreQty, d.getNumeric("lpn_qty"));
                    }
                }

                // Unlike the plain branch, only a positive scrap_qty is added here.
                if (d.existsAndNotEmpty("scrap_qty") && NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO)) {
                    clScrapQty = NumberUtils.add(clScrapQty, d.getNumeric("scrap_qty"));
                }
            }
        }
        DataRow tempRow = DataRowImpl.create();
        DataRow mtrlBoard = DataRowImpl.create();
        // First try mtrl_code as a complex material code, and key the result by component
        // mtrl_code.
        sql = "select mtrl_code,prod_code,board_qty from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code = :mtrl_code";
        DataTable mtrlTable = masterDaoHelper.select(sql, dataRow);
        if (mtrlTable.isNotEmpty()) {
            // Rows that share a key have their board_qty summed; for example, two rows for one
            // component with 2 and 3 give 5. tempRow maps each key to itself so the loop below can
            // read the material code back.
            Map<String, List<DataRowImpl>> mtrlMap = (Map) mtrlTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "mtrl_code")));
            mtrlMap.forEach((k, v) -> v.forEach(d1 -> {
                mtrlBoard.setLong(k, mtrlBoard.existsAndNotEmpty(k) ? mtrlBoard.getLong(k) + d1.getLong("board_qty") : d1.getLong("board_qty"));
                tempRow.setString(k, k);
            }));
        } else {
            // If that finds nothing, try mtrl_code as a complex product code through the header
            // table, keyed by prod_code instead.
            sql = "select a.mtrl_code,a.prod_code,a.board_qty,a.complex_mtrl_code from bs_complex_mtrl a inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code  where a.org_code = :org_code and b.complex_prod_code = :mtrl_code";
            mtrlTable = masterDaoHelper.select(sql, dataRow);
            if (mtrlTable.isNotEmpty()) {
                Map<String, List<DataRowImpl>> mtrlMap = (Map) mtrlTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "prod_code")));
                mtrlMap.forEach((k, v) -> v.forEach(d1 -> {
                    mtrlBoard.setLong(k, mtrlBoard.existsAndNotEmpty(k) ? mtrlBoard.getLong(k) + d1.getLong("board_qty") : d1.getLong("board_qty"));
                    tempRow.setString(k, k);
                }));
            }
        }

        //如果没有复合查询到，直接通过基本查询下来覆盖
        if (mtrlBoard.keySet().size() <= 0) {
            mtrlBoard.setLong(clRow.getString("mtrl_code"), 1L);
            tempRow.setString(clRow.getString("mtrl_code"), clRow.getString("mtrl_code"));
        }


        //事务类型
        String passQtyType = "QCS0015";
        String ngQtyType = "QCS0016";
        String clScrapQtyType = "QCS0017";
        String samQtyType = "QCS0018";
        String acceptQtyType = "QCS0019";
        String returnSupQtyType = "QCS0020";
        String refuseQtyType = "QCS0021";
        String scrapQtyType = "QCS0022";
        String selectPassInStoreQtyType = "QCS0023";
        String selectNgInStoreQtyType = "QCS0024";
        String selectNgRefuseQtyType = "QCS0025";
        String selectNgReturnSupQtyType = "QCS0026";
        String selectNgScrapQtyType = "QCS0027";
        String maintainQtyType = "QCS0040";
        String reworkQtyType = "QCS0041";
        String selectNgMaintainQtyType = "QCS0043";
        String selectNgReworkQtyType = "QCS0044";
        int optSrcType = 83;
        if (isMrb) {
            optSrcType = 94;
        }
        // lauType is unboxed for these comparisons, so it must not be null. For lauType 2 and 3
        // the source type is 84 or 85 whether or not isMrb is set.
        if (lauType == 2) {
            optSrcType = 84;
            passQtyType = "QCS0003";
            ngQtyType = "QCS0004";
            clScrapQtyType = "QCS0005";
        } else if (lauType == 3) {
            optSrcType = 85;
            passQtyType = "QCS0006";
            ngQtyType = "QCS0007";
            clScrapQtyType = "QCS0008";
        } else if (lauType == 8) {//生产工序首检
            if (isMrb) {
                optSrcType = 105;
            } else {
                optSrcType = 90;
            }
            passQtyType = "QCS0012";
            ngQtyType = "QCS0013";
            clScrapQtyType = "QCS0014";
            acceptQtyType = "QCS0028";
            refuseQtyType = "QCS0029";
            scrapQtyType = "QCS0030";
            selectPassInStoreQtyType = "QCS0033";
            selectNgScrapQtyType = "QCS0036";
            maintainQtyType = "QCS0031";
            reworkQtyType = "QCS0032";
            selectNgMaintainQtyType = "QCS0034";
            selectNgReworkQtyType = "QCS0035";
        } else if (lauType == 7) {//生产工序巡检
            if (isMrb) {
                optSrcType = 104;
            } else {
                optSrcType = 89;
            }
            passQtyType = "QCS0009";
            ngQtyType = "QCS0010";
            clScrapQtyType = "QCS0011";
            acceptQtyType = "QCS0037";
            refuseQtyType = "QCS0038";
            scrapQtyType = "QCS0039";
            selectPassInStoreQtyType = "QCS0042";
            selectNgScrapQtyType = "QCS0045";
            maintainQtyType = "QCS0040";
            reworkQtyType = "QCS0041";
            selectNgMaintainQtyType = "QCS0043";
            selectNgReworkQtyType = "QCS0044";
        } else if (lauType == 13) {
            if (isMrb) {
                optSrcType = 127;
            } else {
                optSrcType = 126;
            }
            passQtyType = "QCS0054";
            ngQtyType = "QCS0055";
            clScrapQtyType = "QCS0056";
            acceptQtyType = "QCS0057";
            scrapQtyType = "QCS0058";
            selectPassInStoreQtyType = "QCS0059";
            selectNgInStoreQtyType = "QCS0060";
            selectNgScrapQtyType = "QCS0061";
        }

        // One transaction code is shared by all rows of this call, and trxSeq keeps counting
        // across materials and types. For example, two materials that each have pass and NG totals
        // get seqs 1 to 4.
        long trxSeq = 1;
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", clRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);//事务批号
        // Every material entry gets a row for each positive total, with its summed board count
        // passed next to the quantity. Totals of zero are never queued.
        for (Map.Entry<String, Object> entry : mtrlBoard.entrySet()) {
            String mtrlCode = tempRow.getString(entry.getKey());
            if (NumberUtils.greater(passQty, BigDecimal.ZERO)) {
                // The last argument is 1 for the pass, sample, accept and select-pass totals and 2
                // for all the others.
                insertQueue(clRow, trxSeq++, trxCode, passQtyType, mtrlCode, (Long) entry.getValue(), passQty, optSrcType, 1);
            }
            if (NumberUtils.greater(ngQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, ngQtyType, mtrlCode, (Long) entry.getValue(), ngQty, optSrcType, 2);
            }
            if (NumberUtils.greater(clScrapQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, clScrapQtyType, mtrlCode, (Long) entry.getValue(), clScrapQty, optSrcType, 2);
            }
            if (NumberUtils.greater(samQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, samQtyType, mtrlCode, (Long) entry.getValue(), samQty, optSrcType, 1);
            }
            if (NumberUtils.greater(acceptQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, acceptQtyType, mtrlCode, (Long) entry.getValue(), acceptQty, optSrcType, 1);
            }
            if (NumberUtils.greater(returnSupQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, returnSupQtyType, mtrlCode, (Long) entry.getValue(), returnSupQty, optSrcType, 2);
            }
            if (NumberUtils.greater(refuseQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, refuseQtyType, mtrlCode, (Long) entry.getValue(), refuseQty, optSrcType, 2);
            }
            if (NumberUtils.greater(scrapQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, scrapQtyType, mtrlCode, (Long) entry.getValue(), scrapQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectPassInStoreQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectPassInStoreQtyType, mtrlCode, (Long) entry.getValue(), selectPassInStoreQty, optSrcType, 1);
            }
            if (NumberUtils.greater(selectNgInStoreQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgInStoreQtyType, mtrlCode, (Long) entry.getValue(), selectNgInStoreQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgRefuseQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgRefuseQtyType, mtrlCode, (Long) entry.getValue(), selectNgRefuseQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgReturnSupQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgReturnSupQtyType, mtrlCode, (Long) entry.getValue(), selectNgReturnSupQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgScrapQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgScrapQtyType, mtrlCode, (Long) entry.getValue(), selectNgScrapQty, optSrcType, 2);
            }
            if (NumberUtils.greater(maintainQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, maintainQtyType, mtrlCode, (Long) entry.getValue(), maintainQty, optSrcType, 2);
            }
            if (NumberUtils.greater(reworkQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, reworkQtyType, mtrlCode, (Long) entry.getValue(), reworkQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgMaintainQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgMaintainQtyType, mtrlCode, (Long) entry.getValue(), selectNgMaintainQty, optSrcType, 2);
            }
            if (NumberUtils.greater(selectNgReworkQty, BigDecimal.ZERO)) {
                insertQueue(clRow, trxSeq++, trxCode, selectNgReworkQtyType, mtrlCode, (Long) entry.getValue(), selectNgReworkQty, optSrcType, 2);
            }
        }
    }
}
