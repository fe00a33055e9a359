/*
 * Mock version of the MN production-flow LPN locking. lockLpnByRecommend builds a copy of the
 * caller's params with fixed lock settings and the wms_mn phase, then passes it to
 * lockLpnByRecommendForMock. The two allot overrides walk the material rows and, for each one, the
 * recommended LPN list that recMtrlRow holds under getMpRecDataKey. They pick whole LPNs until the
 * row's remaining demand reaches zero and store the picked LPN rows in params under
 * lock_mp_lpn_stock_data_table. Within one call, a map of used lpn_ids keeps any LPN from being
 * picked twice, and running totals per key cut the demand of later rows that share that key.
 */
package com.renvevex.ims.wms.service.mockdata;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnProdService;

import java.math.BigDecimal;
import java.util.List;

/**
* 生产流程-MN流程-按建议库存锁定LPN库存（Mock）
*/
public class WmsMockMpThreadByMnProdService extends WmsLockLpnRecThreadByMnProdService implements WmsLockLpnRecThreadInterface {


    /**
     * Adds no behaviour of its own and returns the parent's table unchanged.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        return super.getAllotMtrlDtTable(params);
    }



    /**
     * Key built from mtrl_code, main_code, sku_code and lotno, in that order. Each picked LPN row
     * is tagged with it under mtrl_mn_key.
     */
    public String getMtrlMnKey(DataRowImpl row){
        return BsUtils.getKey(row,"mtrl_code","main_code","sku_code","lotno");
    }

    /**
     * 锁定LPN
     */
    @Override
    public void lockLpnByRecommend(DataRow params) {
        // The fixed settings below are written to a copy of params. At the end the copy, including
        // anything lockLpnByRecommendForMock added, is merged back into the caller's params.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);

        newParams.setString("is_merge_lotno", "n");
        // Runs on the copy after is_merge_lotno has been set to "n".
        setMtrlOptFgOptTimes(newParams);

        //设置锁库参数：检查流程编号是否被数据锁定
        newParams.setString("pmn_code", newParams.getString("ref_code"));//主流程编号
        newParams.setString("mn_code", newParams.getString("ref_code"));//流程编号
        // pmn_code and mn_code are both set from ref_code before this check, so the wms_mn lookup
        // sees them. The returned row supplies phase_code.
        DataRow wmsMnRow=checkHelper.checkData("wms_mn",newParams,1l);
        newParams.setString("phase_code", wmsMnRow.getString("phase_code"));

        // Tested on the caller's params, which at this point hold the same entries as the copy.
        // The default of 11 applies only when the caller gave no opt_src_type.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            newParams.setInt("opt_src_type", 11);//物料备料数据
        }
        newParams.setInt("ims_type", 13);//LPN出库;
        newParams.setInt("swhsrc_type", 2);//1默认普通出库，2生产流程物料备料出库;
        newParams.setInt("recommend_type", 6);//6.出库
        lockLpnByRecommendForMock(newParams);
        params.addAll(newParams);
    }

    /**
     * Two passes share one used-LPN map and one totals map. Pass one serves only rows that name a
     * SKU or lot. Pass two serves every row against what is left of its main-material demand.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable,DataRow recMtrlRow,DataRow params,int type){
        DataTable lockMpLpnStockTable = new DataTable();
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        // Maps lpn_id to "y". It is shared by both passes, so an LPN taken in pass one is skipped
        // in pass two.
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

        // Holds two kinds of keys: main_code alone, and main_code, mtrl_code, sku_code and lotno
        // together. Each holds the summed lpn_qty assigned so far.
        DataRow mainAllotQtyRow=CaseSensitiveDataRowImpl.create();

        //第一遍循环预分配相应的批次
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach((DataRowImpl row)->{


            if(row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
                // Rows whose tn_qty_s is zero or below are skipped in both passes.
                if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                    //备料完成，已经分配完 了物料数量
                    return ;
                }
                // Pass one raises this main_code total. Pass two reads the same key as mainKey, so
                // LPNs assigned here reduce the main-material demand there.
                String locSubQtyKey = getKey(row,"main_code");
                if(mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }

                BigDecimal mnQty = row.getNumeric("mn_qty");
                BigDecimal outQty = row.getNumeric("out_qty");
                // Demand is mn_qty minus out_qty, minus what earlier rows with the same four-field
                // key already got. Example: mn_qty 10, out_qty 2 and an earlier match of 5 leave
                // 3.
                BigDecimal thisPosMnQty = mnQty.subtract(outQty);

                //物料SKU批次分配情况
                String mainMtrlSkuKey=getKey(row,"main_code","mtrl_code","sku_code","lotno");
                if(mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey,BigDecimal.ZERO);
                }
                BigDecimal allotMainMtrlSkuQty=mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
                thisPosMnQty=NumberUtils.subtract(thisPosMnQty,allotMainMtrlSkuQty);

                logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}", row.getString("mtrl_code")
                        ,row.getString("main_code")
                        , row.getString("sku_code")
                        , row.getString("lotno")
                        , mnQty
                        , outQty
                        , thisPosMnQty
                        ,allotMainMtrlSkuQty);

                //判断剩余需求是>0才继续分配
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    // A return inside the forEach lambda only ends the current row and moves on to
                    // the next.
                    return;
                }

                String key=getMpRecDataKey(row);
                String mtrlMnKey=getMtrlMnKey(row);
                // Rows with no recommended list under their key get no LPN.
                if(recMtrlRow.notExistsOrIsNull(key)){
                    logger.debug("------no recommend data ");
                    return ;
                }

                //建议库存的LPN列表
                List<DataRow> recLpnStockList= (List<DataRow>)recMtrlRow.getObject(key,List.class);
                if(recLpnStockList==null || recLpnStockList.size()==0){
                    logger.debug("------no recommend data ");
                    return ;
                }
                for(DataRow lpnRow:recLpnStockList){
                    //判断LPN是否已分配
                    if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                        continue;
                    }

                    //判断剩余需求是>0才继续分配
                    if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                        logger.debug("------跳过下一行：剩余需求<=0");
                        // This return ends the current row, which here has the same effect as a
                        // break.
                        return ;
                    }

                    BigDecimal lpnQty=lpnRow.getNumeric("lpn_qty");
                    logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",lpnRow.getString("lpn"),lpnRow.getString("lpn_id")
                            ,lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
                    // main_code is aligned between the material row and the LPN row before the LPN
                    // row is tagged and collected.
                    BsUtils.copyNotBlankValue(row,lpnRow,"main_code");
                    lpnRow.setString("mtrl_mn_key",mtrlMnKey);
                    lockMpLpnStockTable.add((DataRowImpl)lpnRow);
                    existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                    // LPNs are taken whole and remaining demand is floored at zero. Example:
                    // demand 3 and lpn_qty 5 give 0, while the totals below grow by 5, not 3.
                    if(lpnQty.compareTo(thisPosMnQty)>0){
                        thisPosMnQty=BigDecimal.ZERO;
                    }
                    else{
                        thisPosMnQty=thisPosMnQty.subtract(lpnQty);
                    }
                    logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                    //存储分配库存汇总数量
                    mainAllotQtyRow.setNumeric(locSubQtyKey,mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey,mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
                }
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");


        //第二遍循环预分配上一遍没有预分配完的主料
        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        mtrlDtTable.forEach((DataRowImpl row)-> {
            // Rows already served in pass one come through again. Their leftover main-material
            // demand can still draw LPNs that have not been used.
            if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                //备料完成，已经分配完 了物料数量
                return ;
            }

            String locSubQtyKey = getKey(row,"main_code");
            if(mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            BigDecimal tnQtys = row.getNumeric("tn_qty_s");
            BigDecimal mainOutQty = row.getNumeric("out_main_qty");
            // Main demand is tn_qty_s minus out_main_qty, minus everything assigned so far under
            // this main_code, including pass one. Example: 20 - 4 - 10 gives 6.
            BigDecimal thisPosMnQty = tnQtys.subtract(mainOutQty);

            //主料分配情况
            String mainKey=getKey(row,"main_code");
            if(mainAllotQtyRow.notExists(mainKey)) {
                mainAllotQtyRow.setNumeric(mainKey,BigDecimal.ZERO);
            }
            BigDecimal allotMainQty=mainAllotQtyRow.getNumeric(mainKey);
            thisPosMnQty=NumberUtils.subtract(thisPosMnQty,allotMainQty);

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：（{}-{}>={}）,已分配：{}", row.getString("mtrl_code")
                    ,row.getString("main_code")
                    , row.getString("sku_code")
                    , row.getString("lotno")
                    , tnQtys
                    , mainOutQty
                    , thisPosMnQty
                    ,allotMainQty);

            //判断剩余需求是>0才继续分配
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            String key=getMpRecDataKey(row);
            String mtrlMnKey=getMtrlMnKey(row);
            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                return ;
            }

            //建议库存的LPN列表
            List<DataRow> recLpnStockList= (List<DataRow>)recMtrlRow.getObject(key,List.class);
            if(recLpnStockList==null || recLpnStockList.size()==0){
                logger.debug("------no recommend data ");
                return ;
            }
            for(DataRow lpnRow:recLpnStockList){
                //判断LPN是否已分配
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                    continue;
                }

                //判断剩余需求是>0才继续分配
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    // Here the loop uses break, which has the same effect as the return in pass
                    // one.
                    break;
                }

                BigDecimal lpnQty=lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",lpnRow.getString("lpn"),lpnRow.getString("lpn_id")
                        ,lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
                BsUtils.copyNotBlankValue(row,lpnRow,"main_code");
                lpnRow.setString("mtrl_mn_key",mtrlMnKey);
                lockMpLpnStockTable.add((DataRowImpl)lpnRow);
                existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty=BigDecimal.ZERO;
                }
                else{
                    thisPosMnQty=thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                //存储分配库存汇总数量
                mainAllotQtyRow.setNumeric(locSubQtyKey,mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");

        logger.debug("------本次锁定LPN数量:{}条 ",lockMpLpnStockTable.size());
        // The table replaces any earlier value under this key and may be empty when nothing was
        // picked.
        params.setObject("lock_mp_lpn_stock_data_table",lockMpLpnStockTable);
    }


    /**
     * Single pass over the rows. Demand is pooled per main_code, mtrl_code, sku_code and lotno,
     * and no main-material pass follows.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable,DataRow recMtrlRow,DataRow params,int type){

        DataTable lockMpLpnStockTable = new DataTable();
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        DataRow allotMtrlRow=CaseSensitiveDataRowImpl.create();
        for(DataRowImpl row:mtrlDtTable.getRows()){
            // The gate here is tn_qty. The demand worked out below uses mn_qty and out_qty
            // instead.
            if(row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0){
                //如果物料没有出库数量，直接跳过
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(row));
                continue;
            }
            // Rows that share all four fields draw on one pool. Example: two rows each with mn_qty
            // 8 and out_qty 0, where the first was given one LPN of 10, leave the second with 8 -
            // 10 = -2, so it is skipped.
            String locSubQtyKey = getKey(row,"main_code","mtrl_code","sku_code","lotno");
            BigDecimal allotMtrlQty=BigDecimal.ZERO;
            if(allotMtrlRow.exists(locSubQtyKey)){
                allotMtrlQty=allotMtrlRow.getNumeric(locSubQtyKey);
            }
            else{
                allotMtrlRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
            }

            BigDecimal mnQty=row.getNumeric("mn_qty");
            BigDecimal outQty=row.getNumeric("out_qty");
            BigDecimal thisPosMnQty=mnQty.subtract(outQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}", row.getString("mtrl_code")
                    ,row.getString("sku_code"),row.getString("lotno"),mnQty,outQty, thisPosMnQty,allotMtrlQty);
            logger.debug("------物料出库列表行对象:{}",CoreUtils.objectToJson(row));

            //计算未预分配的需求数量   判断剩余需求是>0才继续分配
            thisPosMnQty= NumberUtils.subtract(thisPosMnQty,allotMtrlQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            String key=getMpRecDataKey(row);
            String mtrlMnKey=getMtrlMnKey(row);
            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                continue;
            }

            //建议库存的LPN列表
            List<DataRow> recLpnStockList= (List<DataRow>)recMtrlRow.getObject(key,List.class);
            if(recLpnStockList==null || recLpnStockList.size()==0){
                logger.debug("------no recommend data ");
                continue;
            }
            // The same picking rules as the unpointed version apply: used LPNs are skipped, LPNs
            // are taken whole, and the loop stops once demand is zero or below.
            for(DataRow lpnRow:recLpnStockList){
                //判断LPN是否已分配
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                    continue;
                }

                //判断剩余需求是>0才继续分配
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty=lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",lpnRow.getString("lpn"),lpnRow.getString("lpn_id")
                        ,lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
                BsUtils.copyNotBlankValue(row,lpnRow,"main_code");
                lpnRow.setString("mtrl_mn_key",mtrlMnKey);
                lockMpLpnStockTable.add((DataRowImpl)lpnRow);
                existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty=BigDecimal.ZERO;
                }
                else{
                    thisPosMnQty=thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                // The full lpn_qty is added, not just the part that covered this row's demand.
                allotMtrlRow.setNumeric(locSubQtyKey,allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
        }
        logger.debug("------本次锁定LPN数量:{}条 ",lockMpLpnStockTable.size());
        // Replaces any earlier lock_mp_lpn_stock_data_table in params with this call's picks.
        params.setObject("lock_mp_lpn_stock_data_table",lockMpLpnStockTable);
    }
}
