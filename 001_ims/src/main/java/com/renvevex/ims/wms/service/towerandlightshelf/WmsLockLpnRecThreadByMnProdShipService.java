/*
 * Locks stock LPNs for a production material issue order and queues them for retrieval.
 * lockLpnByRecommend copies the caller's parameters, reads the wms_mn row for ref_code, adds the
 * issue-specific settings and picks the CTU path or the tower/shelf path by whether pickdesk_code
 * is given. The overrides below supply the base class with merged demand lines, with candidate
 * LPNs from WmsMnRecommendService and the key that ties the two together. The allotment method
 * walks each demand line against its candidates, locking or queueing LPNs until the remaining need
 * is covered. It then writes the collected wms_swh_queue rows in one batch insert.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产发料锁定LPN
 *
 */
public class WmsLockLpnRecThreadByMnProdShipService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    /**
     * Source of candidate LPNs for each demand line, called from recommend.
     */
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;

    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {

        // All settings go on a separate row, so the caller's params object is not changed by the
        // keys written below.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        newParams.setString("is_merge_lotno", "n");
        setMtrlOptFgOptTimes(newParams);

        // The order code arrives as ref_code and is stored under both pmn_code and mn_code,
        // because later queries and the recommend call read one or the other.
        newParams.setString("pmn_code", newParams.getString("ref_code"));
        newParams.setString("mn_code", newParams.getString("ref_code"));

        // Reads the order header and copies its phase_code into the working parameters.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", newParams, 1L);
        newParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        newParams.setInt("swhsrc_type", 2);
        // ims_type is set to 18.
        newParams.setInt("ims_type", 8 + 10);

        // A caller-supplied opt_src_type is kept, and 32 is used only when it is absent or empty.
        if (newParams.notExistsOrIsEmpty("opt_src_type")) {
            newParams.setInt("opt_src_type", 32);
        }

        // A pick desk means CTU handling with recommend_type 4; without one, recommend_type 3 is
        // used for tower or shelf storage.
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            newParams.setInt("recommend_type", 4);
            lockLpnByRecommendForCtu(newParams);
        } else {
            newParams.setInt("recommend_type", 3);
            lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        StringBuilder query = new StringBuilder();
        // Each bs_mn_opts sub-row gives its own result row; a line with no sub-row has null
        // sub_seq and falls back to the line-level quantities.
        query.append("select bs_mn_mtrl.mn_code ,bs_mn_mtrl.main_code ,bs_mn_mtrl.mtrl_code\n");
        query.append(",bs_mn_opts.sku_code ,bs_mn_opts.lotno \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.audit_cmp_qty else bs_mn_opts.audit_cmp_qty end audit_cmp_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end tn_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.audit_uncmp_qty else bs_mn_opts.audit_uncmp_qty end audit_uncmp_qty \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku \n");
        query.append(",wms_mn_mtrl.rma_code \n");
        query.append("from bs_mn_mtrl\n");
        query.append("left join bs_mtrl on bs_mtrl.org_code =bs_mn_mtrl.org_code and bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code \n");
        //多批次数据 audit_cmp_qty、audit_uncmp_qty强制使用子行数据
        query.append("left join bs_mn_opts " +
                "on bs_mn_mtrl.org_code =bs_mn_opts.org_code " +
                "and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("left join wms_mn_mtrl on bs_mn_mtrl.org_code =wms_mn_mtrl.org_code " +
                "and bs_mn_mtrl.mn_code =wms_mn_mtrl.mn_code and bs_mn_mtrl.seq =wms_mn_mtrl.seq \n");
        query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code \n");

        DataTable mnMtrlTable = masterDaoHelper.select(query.toString(), params);
        // Only lot control model 1 keeps lotno as part of the demand key; any other model blanks
        // it.
        int lotnoCtrlModel = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        // key: mtrl_code + rma_code + sku_code + lotno
        List<DataRowImpl> list = new ArrayList<>();
        DataRow mtrlRow = CaseSensitiveDataRowImpl.create();
        mnMtrlTable.forEach(row -> {

            // Materials not managed by SKU lose sku_code, so rows that differ only by SKU merge
            // into one.
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            if (1 != lotnoCtrlModel) {
                row.setNull("lotno");
            }

            String mtrlRowKey = getKey(row, new String[]{"mtrl_code", "rma_code", "sku_code", "lotno"});
            // The first row for a key is copied and kept in list order; later rows with the same
            // key add their tn_qty and audit_cmp_qty to it. For example, rows with (tn 5, cmp 2)
            // and (tn 3, cmp 1) become tn 8, cmp 3, uncmp 5, while main_code stays from the first
            // row.
            if (mtrlRow.notExists(mtrlRowKey)) {
                DataRowImpl newRow = new DataRowImpl();
                newRow.addAll(row);
                mtrlRow.setObject(mtrlRowKey, newRow);
                list.add(newRow);
            } else {
                DataRowImpl newRow = mtrlRow.getObject(mtrlRowKey, DataRowImpl.class);
                newRow.setNumeric("tn_qty", NumberUtils.add(newRow.getNumeric("tn_qty"), row.getNumeric("tn_qty")));
                newRow.setNumeric("audit_cmp_qty", NumberUtils.add(newRow.getNumeric("audit_cmp_qty"), row.getNumeric("audit_cmp_qty")));
                // audit_uncmp_qty is recomputed from the merged totals instead of being summed.
                newRow.setNumeric("audit_uncmp_qty", NumberUtils.subtract(newRow.getNumeric("tn_qty"), newRow.getNumeric("audit_cmp_qty")));
            }
        });

        // The raw query rows are replaced by the merged rows, in the order their keys first
        // appeared.
        mnMtrlTable.clearRows();
        mnMtrlTable.addRows(list);

        wmsGetMtrlMpTableDataApi(params, mnMtrlTable);

        return mnMtrlTable;
    }

    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // Lines are handled the same way whether or not they are point-specific, so both hooks run
        // the same allotment.
        allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, type);
    }

    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {

        // This copy of params is passed only to the CTU prelock call.
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        // Records each lpn_id used during this call, so one LPN is never assigned to two demand
        // lines.
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

        List<DataRow> insertQueueList = new ArrayList<>();
        // Running total of LPN quantity assigned per main + rma + mtrl + sku + lotno key within
        // this call.
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        for (DataRowImpl mtrlDtRow : mtrlDtTable.getRows()) {
            if (mtrlDtRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(mtrlDtRow));
                continue;
            }

            // key为 main + rma + mtrl_code + sku + lotno
            String locSubQtyKey = getKey(mtrlDtRow, new String[]{"main_code", "rma_code", "mtrl_code", "sku_code", "lotno"});

            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            BigDecimal mnQty = mtrlDtRow.getNumeric("tn_qty");//合计数量
            BigDecimal outQty = mtrlDtRow.getNumeric("audit_cmp_qty"); //已出数量

            BigDecimal thisPosMnQty = mnQty.subtract(outQty);

            logger.debug("------物料备料列表行：物料:{} -客退编码:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlDtRow.getString("mtrl_code"), mtrlDtRow.getString("rma_code"),
                    mtrlDtRow.getString("sku_code"), mtrlDtRow.getString("lotno"),
                    mnQty, outQty, thisPosMnQty, allotMtrlQty );

            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlDtRow));

            // Remaining need is ordered minus issued minus already assigned. For example, tn 10,
            // cmp 3 and 0 assigned leaves 7.
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);

            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            // Candidates are keyed by the same fields as getMpRecDataKey, so the lookup matches
            // the list built from recommend.
            String key = getMpRecDataKey(mtrlDtRow);
            boolean isUpd = false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            }

            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                continue;
            }

            for (DataRow lpnRow : recLpnStockList) {

                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - " +
                                "SKU:{} - 批次：{} ", lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno"));

                // Only LPNs with a swh_dev_code are locked or queued. LPNs without one are still
                // marked as used and still count against the need.
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {

                    // Type 4 creates CTU prelocks and adds nothing to insertQueueList. Other types
                    // bind the stock and add a queue row to the batch.
                    if (4 == type) {
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        bindLpnStock(mtrlDtRow, lpnRow, params);
                        insertWmsSwhQueue(mtrlDtRow, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;
                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                // The whole LPN quantity is taken, and the remaining need stops at zero. For
                // example, with need 7 and LPNs of 4 and 5, the need goes to 3 and then to 0, and
                // 9 is recorded as assigned.
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }

            // The line's flag record is updated only when at least one LPN for it was locked or
            // queued.
            if (isUpd) {
                updateBsMtrlOptFgDto(mtrlDtRow, params);
            }

        }

        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());

        // One batch insert for every queued LPN; with no rows the insert is skipped.
        if (insertQueueList.size() > 0) {
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    @Override
    protected boolean isContinueMpRecDataListForOneBefore(DataRow params, DataRowImpl row) {
        // Returns true when the issued quantity already meets or exceeds the order quantity.
        if (NumberUtils.greaterEqual(row.getNumeric("audit_cmp_qty"), row.getNumeric("tn_qty"))) {
            return true;
        }
        return false;
    }

    @Override
    protected DataRow recommend(DataRow params, DataRow row) {

        // Recommendation parameters are built fresh from the order code and this demand line's key
        // fields, and setRecommendCommonAttr adds further values from params.
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code", params.getString("org_code"));
        recParams.setString("pmn_code", params.getString("ref_code"));
        recParams.setString("mtrl_code", row.getString("mtrl_code"));
        recParams.setString("main_code", row.getString("main_code"));
        recParams.setString("rma_code", row.getString("rma_code"));
        recParams.setString("sku_code", row.getString("sku_code"));
        recParams.setString("lotno", row.getString("lotno"));
        recParams.setInt("recommend_type", params.getInt("recommend_type"));
        setRecommendCommonAttr(params, recParams);

        return wmsMnRecommendService.recommend(recParams);
    }

    @Override
    protected String getMpRecDataKey(DataRowImpl row) {
        // Uses the same fields as the merge key in getAllotMtrlDtTable, so each merged demand line
        // maps to one candidate list.
        return getKey(row, new String[]{"mtrl_code", "rma_code", "sku_code", "lotno"});
    }
}
