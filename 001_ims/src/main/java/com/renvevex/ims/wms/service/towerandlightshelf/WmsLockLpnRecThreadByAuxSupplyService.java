/*
 * Locks recommended stock boxes (LPNs) against the demand of an auxiliary-material supply order.
 * lockLpnByRecommend loads the wms_aux row and its bs_mo work order, copies the order's flags into
 * its own params row, and then takes either the CTU path or the tower/shelf path. The overridden
 * hooks below do three jobs: getAllotMtrlDtTable builds the demand rows, recommend fetches
 * candidate boxes for one row, and allotRecDataToMpListByIsPointForBase binds those boxes to the
 * demand. Queue rows collected during allotment are inserted in a single batch at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyCountService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyRecommendService;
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
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 辅料锁定LPN推荐多线程服务
 */
public class WmsLockLpnRecThreadByAuxSupplyService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    @Autowired
    private WmsAuxSupplyByLpnService wmsAuxSupplyByLpnService;
    @Autowired
    private WmsAuxSupplyRecommendService wmsAuxSupplyRecommendService;
    @Autowired
    private WmsAuxSupplyCountService wmsAuxSupplyCountService;

    /**
     * 根据推荐的批次,进行上架锁LPN
     * @param params 参数集
     */
    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // Works on a fresh row filled from params, so every key set below goes onto newParams and
        // not onto params.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        setMtrlOptFgOptTimes(newParams);

        // The wms_aux lookup is keyed by wms_aux_code, which is taken from the caller's ref_code.
        newParams.setString("wms_aux_code",newParams.getString("ref_code"));
        DataRow wmsAuxRow = checkHelper.checkData("wms_aux", newParams, 1L);

        // The aux row's mn_code fills both mo_code and mn_code, and bs_mo is then loaded from
        // these keys.
        newParams.setString("mo_code", wmsAuxRow.getString("mn_code"));
        newParams.setString("mn_code", wmsAuxRow.getString("mn_code"));
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);

        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        newParams.setInt("ims_type", 10);
        newParams.setInt("swhsrc_type", 4);

        newParams.setInt("include_pos",bsMoRow.getInt("include_pos"));
        newParams.setInt("mo_type",bsMoRow.getInt("mo_type"));
        newParams.setInt("phase_type",bsMoRow.getInt("phase_type"));

        // Merging is on only for split-by-set orders. For example, phase_type 1 with include_pos 1
        // gives "y", while phase_type 3 or include_pos 0 gives "n". The same condition, inverted,
        // picks the demand source in getAllotMtrlDtTable.
        if(3 != newParams.getInt("phase_type") && 0 != newParams.getInt("include_pos") ){
            newParams.setString("is_merge_lotno","y");
        }else{
            newParams.setString("is_merge_lotno","n");
        }

        //单独拣料来源设备不为空，说明是CTU出库
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            // recommend_type (4 for CTU, 3 for tower/shelf) is passed on to the recommend service
            // by recommend().
            newParams.setInt("recommend_type", 4);
            lockLpnByRecommendForCtu(newParams);
        }else{
            newParams.setInt("recommend_type", 3);
            lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {

        DataTable result=new DataTable();
        //配套三次拆单方式，按工单维度
        if(3 == params.getInt("phase_type")
                || 0 == params.getInt("include_pos")){
            // Work-order level demand: the count service receives the full params row.
            result=wmsAuxSupplyCountService.getWmsAuxMpMtrlDtTable(params);
        }else{
            //指定的人货到+套内拆单，按套维度
            DataRow checkParams= DataRowImpl.create();
            // Set-level demand: only org_code and wms_aux_code are passed, and each is copied only
            // when it is not blank.
            BsUtils.copyNotBlankValue(params,checkParams,"org_code","wms_aux_code");
            result=wmsAuxSupplyByLpnService.getMpMnMtrlDtTableForThird(checkParams);
        }

        if(result.isNotEmpty()){
            result.forEach(row ->{
                // Normalises each row so later key lookups always find the keys. When is_use_sku
                // is "n", sku_code is nulled so that any SKU matches. A missing sku_code or lotno
                // becomes an explicit null, and a missing fbl_cmp defaults to "n".
                if (row.existsAndNotEmpty("is_use_sku") && "n".equals(row.getString("is_use_sku"))) {
                    row.setNull("sku_code");
                }
                if(row.notExists("sku_code")){
                    row.setNull("sku_code");
                }
                if(row.notExists("lotno")){
                    row.setNull("lotno");
                }
                if(row.notExists("fbl_cmp")){
                    row.setString("fbl_cmp","n");
                }
            });
            // 按 fbl_cmp 排序
            List<DataRowImpl> orderList = result.stream().sorted(Comparator.comparing(row -> row.getString("fbl_cmp"))).collect(Collectors.toList());
            // The table is refilled in ascending fbl_cmp order, so rows with "n" come before rows
            // with "y" and are allotted first.
            result.clearRows();
            result.addRows(orderList);
        }

        // Both params and the sorted result are handed to wmsGetMtrlMpTableDataApi before the
        // table is returned.
        wmsGetMtrlMpTableDataApi(params,result);
        return result;
    }

    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // Whether or not a location is specified, allotment takes the same path.
        allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, type);
    }

    /**
     * 分配推荐数据到工单
     * @param mtrlDtTable 工单物料表
     * @param recMtrlRow 推荐物料行
     * @param params 参数集
     * @param type 上架类型
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        //先不使用按柜id上架方案
        params.setNull("mo_grp");
        // A separate copy of params is kept for the CTU pre-lock calls, so they do not see later
        // changes to params.
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        // 箱号库存是否存在行对象
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        // 单据行同一工单内物料拆分为不同批次时，推荐数据有可能将同一批次多个箱号推荐，此处用于标识是否已绑定过箱号
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        //移库表
        List<DataRow> insertQueueList = new ArrayList<>();
        // Running allotted quantity per mtrl|sku|lotno key, shared across all demand rows. For
        // example, two rows with the same key each need 10. A 12-unit box allotted to the first
        // row leaves the second row at 10-12=-2, so the second row is skipped.
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        // 循环工单物料列表，绑定移库表箱号数据
        for (DataRowImpl mtrlRow : mtrlDtTable.getRows()) {
            String locSubQtyKey = getKey(mtrlRow, "mtrl_code", "sku_code", "lotno");
            // 组件需求数量
            BigDecimal totalLocSubQty = mtrlRow.getNumeric("audit_uncmp_qty");
            // 已经匹配出去的数量
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            }else{
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // 剩余需求量
            BigDecimal thisPosMnQty = NumberUtils.subtract(totalLocSubQty, allotMtrlQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{} - 未完成数：{}，物料SKU批次剩余可备料数：{},已分配：{}", mtrlRow.getString("mtrl_code"), mtrlRow.getString("sku_code"), mtrlRow.getString("lotno"),totalLocSubQty,thisPosMnQty,allotMtrlQty);
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));
            // Rows whose demand is already covered by earlier rows with the same key are skipped.
            if(NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)){
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }
            // 对于有按货位拆分,仅绑定工单组件对应货位的推荐箱号
            String key = getMpRecDataKey(mtrlRow);
            boolean isUpd=false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug( "------no recommend data " );
                continue;
            }
            //基于同一工单|物料行，追加匹配多个箱号
            List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key,List.class);
            if(null == recLpnStockList || recLpnStockList.size() == 0){
                logger.debug( "------no recommend data " );
                continue;
            }
            for (DataRow lpnRow : recLpnStockList) {
                //避免重复锁定LPN
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString( "lpn_id" ))){
                    continue;
                }
                //如果前面出现一次不满足就break掉
                if(NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                //当前LPN的可备料数量
                BigDecimal lpnQty = lpnRow.getNumeric( "lpn_qty" );
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ", lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                // PDA调研库不处理备料数据
                if ( lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    // Type 4 writes CTU pre-lock and queue records directly. Other types lock the
                    // stock and append one queue row to insertQueueList for the batch insert.
                    if(4 == type){
                        //箱柜预下架预锁队列
                        insertBsAgvCtuPrelockAndQueue(lpnRow,addLockParams,existsLockMap);
                    }else{
                        // 备料锁定库存
                        bindLpnStock(mtrlRow, lpnRow, params);
                        insertWmsSwhQueue(mtrlRow, lpnRow, params,insertQueueList);
                    }
                    isUpd=true;
                }
                //当前箱标识，一个批次可能占用多个柜，已经处理掉库存箱和移库单
                existsLpnRow.setString(lpnRow.getString( "lpn_id" ),"y");
                // 备料后减剩余未完成数量
                if(lpnQty.compareTo(thisPosMnQty) > 0 ){
                    //剩余数量赋值为0，跳出下一个lpn
                    thisPosMnQty = BigDecimal.ZERO;
                }else{
                    //剩余数量减去，继续循环下一个lpn
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                // Remaining need drops by each box, floored at zero. For example, a need of 10
                // with a 4-unit box leaves 6, and an 8-unit box after that leaves 0.
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // The whole box quantity is recorded even when it exceeds the need. A need of 6
                // met by an 8-unit box adds 8 to the running total.
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            // 更新一次
            if(isUpd){
                // The material operation record is updated once per demand row, and only when at
                // least one box was locked or queued for that row.
                updateBsMtrlOptFgDto(mtrlRow, params);
            }
        }//批量保存上架移库数据
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // Only the non-CTU branch fills insertQueueList, so on the CTU path nothing is inserted
        // here.
        if (insertQueueList.size() > 0) {
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * 调用推荐算法，
     * @param params 参数集
     * @param row    物料行
     * @return DataRow
     */
    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
        // Builds a fresh parameter row holding just the order keys, the selected demand row and
        // the recommend type.
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code", params.getString("org_code"));
        recParams.setString("wms_aux_code", params.getString("wms_aux_code"));
        recParams.setString("mo_code", params.getString("mo_code"));
        recParams.setObject( "sel_row", row );
        // sku_code and lotno can be null after the normalisation in getAllotMtrlDtTable, so they
        // are passed to the service as blank strings instead.
        recParams.setString( "sku_code", getStringOrDefaultBlank( row, "sku_code" ) );
        recParams.setString( "lotno", getStringOrDefaultBlank( row, "lotno" ) );
        recParams.setInt("recommend_type", params.getInt("recommend_type"));
        recParams.setString( "mo_code", params.getString( "mo_code" ) );
        // setRecommendCommonAttr copies the attributes shared with the other recommend callers.
        setRecommendCommonAttr(params,recParams);
        return wmsAuxSupplyRecommendService.recommend( recParams );
    }
}
