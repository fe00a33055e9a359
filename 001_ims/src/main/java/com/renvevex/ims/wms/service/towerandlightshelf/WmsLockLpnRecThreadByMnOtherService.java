/*
 * Locks recommended LPN stock against the material lines of the wms_mn record named by ref_code,
 * for either a CTU pick desk or tower and shelf storage. lockLpnByRecommend builds a private copy
 * of the parameters, derives ims_type and opt_src_type from the record's pmn_type, and hands off
 * to the inherited CTU or tower/shelf flow. That flow calls back into the protected overrides
 * here: getAllotMtrlDtTable supplies merged demand rows, recommend fetches candidate LPNs per row,
 * and allotRecDataToMpListByIsPointForBase spends those LPNs against each row's remaining
 * quantity. Each allotment locks the LPN and either queues it through the CTU prelock helper or
 * collects it for one batch insert into wms_swh_queue.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsLockLpnRecThreadByMnOtherService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;

    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params){
        // Sets below go to this copy, so the caller's params row is not changed by the defaults
        // written here.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        newParams.setString("is_merge_lotno","n"); // 不合并批次
        setMtrlOptFgOptTimes(newParams);
        // ref_code is written to both pmn_code and mn_code, so later lookups can use either name.
        newParams.setString("pmn_code", newParams.getString("ref_code"));
        newParams.setString("mn_code", newParams.getString("ref_code"));
        // The returned wms_mn row supplies phase_code and the pmn_type used to choose ims_type
        // below.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn",newParams, 1L);
        newParams.setString("phase_code",wmsMnRow.getString("phase_code"));
        newParams.setInt("swhsrc_type",2);
        // Runs before either branch, so an unknown pmn_type throws before anything is locked.
        setImsTypeAndOptSrcTypeAttr(newParams,wmsMnRow);
        // A non-empty pickdesk_code alone picks the CTU flow; recommend_type 4 or 3 is later
        // copied into each recommend request.
        if(newParams.existsAndNotEmpty("pickdesk_code")){
            newParams.setInt("recommend_type",4); // CTU
            lockLpnByRecommendForCtu(newParams);
        } else {
            newParams.setInt("recommend_type",3); // 塔板/货架
            lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    /**
     * Maps pmn_type to a fixed ims_type and a default opt_src_type. Only an opt_src_type the
     * caller left missing or empty is overwritten; a supplied one is kept.
     */
    private void setImsTypeAndOptSrcTypeAttr(DataRow newParams,DataRow wmsMnRow){
        int pmnType = wmsMnRow.getInt("pmn_type");
        if(2 == pmnType){
            newParams.setInt("ims_type", 12);
            if(newParams.notExistsOrIsEmpty("opt_src_type")){
                newParams.setInt("opt_src_type", 13);
            }

        } else if(4 == pmnType){
            newParams.setInt("ims_type", 15);
            if(newParams.notExistsOrIsEmpty("opt_src_type")){
                newParams.setInt("opt_src_type", 15);
            }

        } else if(3 == pmnType){
            newParams.setInt("ims_type", 14);
            if(newParams.notExistsOrIsEmpty("opt_src_type")){
                newParams.setInt("opt_src_type", 14);
            }
        } else if(5 == pmnType){
            newParams.setInt("ims_type", 16);
            if(newParams.notExistsOrIsEmpty("opt_src_type")){
                newParams.setInt("opt_src_type", 16);
            }
        } else if(11 == pmnType){
            // Here the two codes differ: pmn_type 11 gives ims_type 18 but opt_src_type 32.
            newParams.setInt("ims_type", 18);
            if(newParams.notExistsOrIsEmpty("opt_src_type")){
                newParams.setInt("opt_src_type", 32);
            }
        } else if(6 == pmnType){
            newParams.setInt("ims_type", 17);
            if(newParams.notExistsOrIsEmpty("opt_src_type")){
                newParams.setInt("opt_src_type", 17);
            }
        } else {
            // Any pmn_type outside 2, 3, 4, 5, 6 and 11 aborts the whole call.
            throw new BusinessException("no exists pmn_type="+ pmnType+", please check code.");
        }
    }

    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.mn_code ,bs_mn_mtrl.main_code ,bs_mn_mtrl.mtrl_code\n");
        query.append(",bs_mn_opts.sku_code ,bs_mn_opts.lotno \n");
        // A material line without a matching bs_mn_opts row (sub_seq null) takes its quantities
        // from the line itself; otherwise each option row contributes its own SKU quantities.
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.audit_cmp_qty else bs_mn_opts.audit_cmp_qty end audit_cmp_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end tn_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.audit_uncmp_qty else bs_mn_opts.audit_uncmp_qty end audit_uncmp_qty \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku \n");
        query.append("from bs_mn_mtrl\n");
        query.append("left join bs_mtrl on bs_mtrl.org_code =bs_mn_mtrl.org_code and bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code \n");
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code \n");
        DataTable mnMtrlTable = masterDaoHelper.select(query.toString(),params);
        // Only strategy value 1 keeps lot numbers; any other value clears them so demand is merged
        // across lots.
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params,null);
        final List<DataRowImpl> list = new ArrayList<>();
        final DataRow mtrlRow = CaseSensitiveDataRowImpl.create();
        mnMtrlTable.forEach(row->{
            if("n".equals(row.getString("is_use_sku"))){ // 物料没有开通sku属性，置空sku
                row.setNull("sku_code");
            }
            //批次策略没有开启置空批次
            if(1 != bsp131){
                row.setNull("lotno");
            }
            // main_code is not part of the key, so merged rows keep the main_code of the first row
            // seen for that material, SKU and lot.
            String mtrlRowKey = getKey(row,"mtrl_code","sku_code","lotno");
            if(mtrlRow.notExists(mtrlRowKey)){
                DataRowImpl newRow = new DataRowImpl();
                newRow.addAll(row);
                mtrlRow.setObject(mtrlRowKey,newRow);
                list.add(newRow);
            } else {
                // Quantities are summed and the open quantity recomputed. Example: rows with tn
                // 10, cmp 4 and tn 5, cmp 1 become tn 15, cmp 5, uncmp 10. An unmerged row keeps
                // its queried audit_uncmp_qty.
                DataRowImpl newRow = mtrlRow.getObject(mtrlRowKey,DataRowImpl.class);
                newRow.setNumeric("tn_qty", NumberUtils.add(newRow.getNumeric("tn_qty"),row.getNumeric("tn_qty")));
                newRow.setNumeric("audit_cmp_qty", NumberUtils.add(newRow.getNumeric("audit_cmp_qty"),row.getNumeric("audit_cmp_qty")));
                newRow.setNumeric("audit_uncmp_qty", NumberUtils.subtract(newRow.getNumeric("tn_qty"),newRow.getNumeric("audit_cmp_qty")));
            }
        });
        // The table's rows are replaced by the merged list, so later steps see one row per
        // material, SKU and lot.
        mnMtrlTable.clearRows();
        mnMtrlTable.addRows(list);
        wmsGetMtrlMpTableDataApi(params,mnMtrlTable);
        return mnMtrlTable;
    }

    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable,DataRow recMtrlRow
            ,DataRow params, int type){
        // Both the point and non-point paths run the same allotment logic in this class.
        allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, type);
    }

    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable,DataRow recMtrlRow
            ,DataRow params, int type){
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        // Lock state shared by every CTU prelock call in this pass.
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        // Records each lpn_id already used, so one LPN is never spent against two demand rows in
        // the same pass.
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // Collects queue rows from the non-CTU path only; the CTU helper is not given this list.
        List<DataRow> insertQueueList = new ArrayList<>();
        // Running total of LPN quantity already given per main_code, mtrl_code, sku_code and lotno
        // key, carried across demand rows.
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        for (DataRowImpl mtrlDtRow : mtrlDtTable.getRows()) {
            // Rows with no positive demand are skipped before anything is recorded for their key.
            if(mtrlDtRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO)<=0){
                logger.debug("------跳过下一行：tn_qty需求<=0。{}",CoreUtils.objectToJson(mtrlDtRow));
                continue;
            }
            String locSubQtyKey = getKey(mtrlDtRow,"main_code","mtrl_code","sku_code","lotno");
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if(allotMtrlRow.exists(locSubQtyKey)){
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                allotMtrlRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
            }
            BigDecimal mnQty = mtrlDtRow.getNumeric("tn_qty");
            BigDecimal outQty = mtrlDtRow.getNumeric("audit_cmp_qty");
            // Open demand is tn_qty minus audit_cmp_qty, then minus quantity already allotted to
            // the same key. Example: tn 10, cmp 2, allotted 3 gives 5.
            BigDecimal thisPosMnQty = mnQty.subtract(outQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}"
                    , mtrlDtRow.getString("mtrl_code")
                    , mtrlDtRow.getString("sku_code")
                    , mtrlDtRow.getString("lotno")
                    , mnQty
                    , outQty
                    , thisPosMnQty
                    , allotMtrlQty
            );
            logger.debug("------物料出库列表行对象:{}",CoreUtils.objectToJson(mtrlDtRow));
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty,allotMtrlQty);
            if(NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)){
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }
            String key = getMpRecDataKey(mtrlDtRow);
            boolean isUpd = false;
            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                continue;
            }
            // Candidates are taken in list order as returned by recommend, so that order decides
            // which LPNs are locked first.
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if(recLpnStockList==null || recLpnStockList.size()==0){
                logger.debug("------no recommend data ");
                continue;
            }
            for (DataRow lpnRow : recLpnStockList) {
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                    continue;
                }
                // Stops once demand is covered; the LPN that covered it is still used whole, not
                // split.
                if(NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),lpnRow.getString("lotno")
                );
                // An LPN without swh_dev_code is neither locked nor queued, yet it is still marked
                // used and counted against demand below.
                if(lpnRow.existsAndNotEmpty("swh_dev_code")){
                    if(4 == type){
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow,addLockParams,existsLockMap);
                    } else {
                        bindLpnStock(mtrlDtRow,lpnRow, params);
                        insertWmsSwhQueue(mtrlDtRow,lpnRow,params,insertQueueList);
                    }
                    isUpd = true;
                }
                existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                // Remaining demand is clamped at zero. Example: remaining 8 with LPNs of 5 and 6
                // goes 8, 3, 0.
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                // The full LPN quantity is added, even past demand; in the example above the key's
                // allotted total becomes 11.
                allotMtrlRow.setNumeric(locSubQtyKey,allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            // The material's operation record is updated only when at least one LPN on this row
            // was locked.
            if(isUpd){
                updateBsMtrlOptFgDto(mtrlDtRow, params);
            }
        }
        logger.debug("------本次锁定LPN数量:{}条 ",insertQueueList.size());
        // Queue rows are written in one batch after all demand rows; with an empty list no insert
        // runs.
        if(insertQueueList.size()>0){
            masterDaoHelper.insertTable("wms_swh_queue",insertQueueList);
        }
    }

    @Override
    protected boolean isContinueMpRecDataListForOneBefore(DataRow params, DataRowImpl row){
        // 物料已经备料完
        if(NumberUtils.greaterEqual(row.getNumeric("audit_cmp_qty"),row.getNumeric("tn_qty"))){
            return true;
        }
        return false;
    }

    @Override
    protected DataRow recommend(DataRow params, DataRow row){
        // A fresh row carries only the listed keys plus the shared attributes, so other caller
        // parameters do not reach the recommend service.
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code",params.getString("org_code"));
        recParams.setString("pmn_code",params.getString("ref_code"));
        recParams.setString("mtrl_code",row.getString("mtrl_code"));
        recParams.setString("main_code",row.getString("main_code"));
        recParams.setString("sku_code",row.getString("sku_code"));
        recParams.setString("lotno", row.getString("lotno"));
        recParams.setInt("recommend_type",params.getInt("recommend_type"));
        setRecommendCommonAttr(params,recParams);
        return wmsMnRecommendService.recommend(recParams);
    }
}
