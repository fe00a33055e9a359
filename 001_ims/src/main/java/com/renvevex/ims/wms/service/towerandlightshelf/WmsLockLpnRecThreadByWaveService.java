/*
 * Locks warehouse LPN stock against a wave's material demand. lockLpnByRecommend prepares a copied
 * parameter row, sets recommend_type 4 when a pickdesk_code is given and 3 otherwise, and hands
 * control to the matching inherited lock routine. The overrides supply what that routine works
 * with: the wave material rows (getAllotMtrlDtTable), a per-row LPN recommendation (recommend) and
 * the key under which recommendations are looked up (getMpRecDataKey). The two allotment methods
 * walk the material rows and take recommended LPNs until each row's remaining demand reaches zero.
 * For LPNs with a swh_dev_code they either pre-lock for CTU picking (type 4) or bind stock and
 * queue picking rows, then write the queued rows in one batch insert into wms_swh_queue. A set of
 * used lpn_id values, shared within one allotment run, keeps an LPN from being assigned twice.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWaveCommonService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWavePickByLpnService;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsLockLpnRecThreadByWaveService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    /**
     * Source of LPN recommendations; used only by recommend.
     */
    @Autowired
    protected WmsWavePickByLpnService wmsWavePickByLpnService;
    /**
     * Reads a wave's material list; used only by getAllotMtrlDtTable.
     */
    @Autowired
    protected WmsWaveCommonService wmsWaveCommonService;


    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // Works on a new row so the defaults and keys set below are not written into the caller's
        // params.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        // Set after addAll, so any is_merge_lotno passed in is always overridden with n.
        newParams.setString("is_merge_lotno","n");

        // Defaults apply only when no opt_src_type was given; a caller-supplied type keeps
        // whatever evt_code came with it.
        if (newParams.notExistsOrIsEmpty("opt_src_type")) {
            newParams.setInt("opt_src_type",18);
            newParams.setString("evt_code","EVT_WMS00022");
        }

        // Runs before the wave check and before wave_code, ims_type and swhsrc_type are set, so it
        // sees only the caller's keys plus the defaults.
        this.setMtrlOptFgOptTimes(newParams);

        this.checkHelper.checkData("wms_wave",newParams,1L);
        // The wave is addressed by wave_code from here on, taken from the original ref_code.
        newParams.setString("wave_code",params.getString("ref_code"));
        newParams.setInt("ims_type", 20);
        newParams.setInt("swhsrc_type",0);

        // 获取 pickdesk_code，来判断执行机器人还是推车拣货
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            // recommend later reads this value back from its params and forwards it to the
            // recommendation service.
            newParams.setInt("recommend_type",4);
            lockLpnByRecommendForCtu(newParams);
        }else{
            newParams.setInt("recommend_type",3);
            lockLpnByRecommendForTowerOrShelf(newParams);
        }


    }

    /**
     * 在基类中调用的抽象方法
     * 用于获取要处理的物料数据
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {

        // Only org, wave and tag are forwarded, with org and wave under the prefixed names
        // aorg_code and awave_code.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("aorg_code",params.getObject("org_code"));
        checkParams.setObject("awave_code", params.getObject("wave_code"));
        checkParams.setObject("tag", params.getObject("tag"));

        DataRow waveMtrlRow = this.wmsWaveCommonService.wmsGetWaveMtrl(checkParams);
        // An empty result row yields an empty table rather than null, so the allotment loops
        // simply have no rows.
        if (waveMtrlRow.isEmpty()) {
            return new DataTable();
        }
        // Rows are changed in place, so the returned table is the one held inside waveMtrlRow.
        DataTable result = waveMtrlRow.getObject("wave_mtrl_ds",DataTable.class);
        // "-" 表示未指定 SKU / 批次
        result.stream().forEach(row->{
            // mn_code mirrors pmn_code, so the mn_code-based counters in the not-point allotment
            // line up with the pmn_code-based recommendation key of the same row.
            row.setString("mn_code",row.getString("pmn_code"));
            // Nulling the "-" placeholder keeps it out of the SKU/lot checks and the keys built
            // from sku_code and lotno.
            if ("-".equals(row.getString("sku_code"))) {
                row.setNull("sku_code");
            }
            if ("-".equals(row.getString("lotno"))) {
                row.setNull("lotno");
            }
        });
        return result;
    }

    /**
     * 在基类中调用的抽象方法
     * @return 是否点选
     */
    @Override
    protected boolean isPointMtrlNeed(DataRow params) {
        // Same answer for every call; params is not consulted.
        return true;
    }

    // 不点选物料分配
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,int type) {
        // Passes a fresh used-LPN set, so LPNs taken here are tracked only within this call and
        // not shared with a point allotment.
        this.allotRecDataToMpListByNotPointForBase(mtrlDtTable, recMtrlRow, params, type, CaseSensitiveDataRowImpl.create());
    }

    // existsLpnRow: 已分配的 lpn_id，点选分配时与其共用
    private void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type, DataRow existsLpnRow) {
        // Only point_tag "1" rows are handled here; "0" rows are left to the point method.
        List<DataRowImpl> notPointList = mtrlDtTable.stream().filter(row -> "1".equals(row.getString("point_tag"))).collect(Collectors.toList());
        if (notPointList.isEmpty()) {
            return;
        }
        // mo_grp is cleared on the caller's params row itself, so it stays cleared after this
        // method returns.
        params.setNull("mo_grp");
        // 添加到预锁定表的container
        DataRow addLockParams = DataRowImpl.create();
        // Built once per call and passed to every CTU pre-lock below, unlike params, whose
        // mn_code, phase_code and mo_code are rewritten for each material row.
        addLockParams.addAll(params);
        // 预锁定的wms_code MAP
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();

        // 批量新增的 swh_queue 的集合
        List<DataRow> insertQueueList = new ArrayList<>();
        // 每个物料已经分配的量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
        // First pass handles only rows carrying a SKU or lot; a return inside this forEach lambda
        // moves on to the next row, not out of the method.
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        notPointList.forEach(row ->{
            // 输出用
            params.setString("mn_code",row.getString("pmn_code"));
            // 输出用
            params.setString("phase_code",row.getString("phase_code"));
            // mn_code 和 mo_code 二选一
            params.setNull("mo_code");
            // 如果是平台单，那么 params 就还要把 mo_code 给填上
            if (10 == row.getInt("wave_ref_type")) {
                // 此处为了输出，特意拟定的属性名称
                params.setString("mo_code",row.getString("pmn_code"));
            }
                // 只分配指定sku code 和 lotno的物料
                if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")){
                    if (row.getNumeric("re_qtys").compareTo(BigDecimal.ZERO) <= 0) {
                        logger.debug("------跳过下一行：re_qtys需求<=0。{}",CoreUtils.objectToJson(row));
                        return;
                    }
                    // Per-main-material counter (mn_code + main_code); pass one adds to it so pass
                    // two can subtract what SKU/lot rows already took.
                    String locSubQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
                    // 对这个map赋初始值  0
                    if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                        mainAllotQtyRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
                    }
                    //pmn_code  main_code 配管备料剩余数量
                    BigDecimal thisPosMnQty = row.getNumeric("audit_uncmp_qty");
                    // mn_code  main_code mtrl_code sku_code lotno 配管分配数量
                    String mainMtrlSkuKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code","sku_code","lotno"});
                    // 对这个map赋初始值  0
                    if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                        mainAllotQtyRow.setNumeric(mainMtrlSkuKey,BigDecimal.ZERO);
                    }

                    // Demand is audit_uncmp_qty minus what earlier rows with the same
                    // mn/main/mtrl/SKU/lot key already took, e.g. 40 needed with 25 taken leaves
                    // 15.
                    BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
                    // 这里 减上了 这个值  就相当于 把已经备的料，从thisPosMnQty中清除
                    thisPosMnQty = NumberUtils.subtract(thisPosMnQty,allotMainMtrlSkuQty);
                    logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：{},已分配：{}"
                            ,row.getString("mtrl_code"),row.getString("main_code"),row.getString("sku_code"),row.getString("lotno"), thisPosMnQty, allotMainMtrlSkuQty);
                    if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)) {
                        logger.debug("------跳过下一行：剩余需求<=0");
                        return;
                    }
                    // 用于判断是否需要update  bs_mtrl_opt_fg 表的a_optfqty的值
                    boolean isUpd = false;
                    // 获取推荐的LPN list 的key
                    String key = getMpRecDataKey(row);
                    // The key has no main_code, so rows differing only in main_code read the same
                    // list; the used-LPN set stops them from taking the same LPN twice.
                    if (recMtrlRow.notExistsOrIsNull(key)) {
                        // 如果没这个key（没有推荐数据）
                        logger.debug("------no recommend data ");
                      return;
                    }
                    List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key,List.class);
                    if (recLpnStockList == null || recLpnStockList.size() == 0) {
                        logger.debug("------no recommend data ");
                        return;
                    }
                    // LPNs are taken in list order, so the recommendation order decides which
                    // stock is used first.
                    for (DataRow lpnRow : recLpnStockList) {
                        // 已被分配的Lpn数据，跳过
                        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                            continue;
                        }
                        if (BigDecimal.ZERO.compareTo(thisPosMnQty)>=0){
                            // 结果小于等于0
                            logger.debug("------跳过下一行：剩余需求<=0");
                            break;
                        }
                        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                        logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                                ,lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
                        // 如果是 立库，那么就关联物料与货物关系，并且生成 bs_rcd
                        if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                            // 说明是智能小车拣货模式
                            if (4 == type) {
                                // The type 4 path only pre-locks through addLockParams and
                                // existsLockMap; this method adds nothing to insertQueueList here
                                // and makes no stock binding.
                                insertBsAgvCtuPrelockAndQueue(lpnRow,addLockParams,existsLockMap);
                            } else {
                                // 关联物料与货物关系，产生未出库GlodRcd
                                bindLpnStock(row,lpnRow,params);
                                // 生成库位数据，准备拣货
                                insertWmsSwhQueue(row,lpnRow,params,insertQueueList);
                            }
                            // Set only for LPNs with swh_dev_code, so updateBsMtrlOptFgDto runs
                            // only when at least one such LPN was taken for the row.
                            isUpd = true;
                        }
                        // 记录已分配的 lpn_id
                        existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                        // With or without swh_dev_code, the LPN has just been marked used and now
                        // counts against demand.
                        if(lpnQty.compareTo(thisPosMnQty)>0) {
                            // 这个记录的数量，比剩余要备的料，还要多，所以本次消化品的数量就是剩余要备的料的量
                            // 比如   lpn数量100，thisPosMnQty：30，那么本次就是用掉30
                            thisPosMnQty = BigDecimal.ZERO;
                        }else {
                            // 本次消化掉 lpn数量
                            // 比如   lpn数量5，thisPosMnQty是30，那么用掉5 之后，还剩下 25
                            thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                        }
                        // The counters below add the full lpnQty, not only the part needed: with
                        // 30 left, LPNs of 20 and 15 leave 0 remaining but record 35 allotted.
                        logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                        // 修改对应料的 分配的数量 （针对每个 主料）
                        mainAllotQtyRow.setNumeric(locSubQtyKey,mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                        // 这个是 已分配总数
                        mainAllotQtyRow.setNumeric(mainMtrlSkuKey,mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
                    }
                    // 只有绑定了立库LPN时此值才为true
                    // 已被绑定了锁，然后将mtrl表中更新a_optfqty的值
                    if (isUpd) {
                        updateBsMtrlOptFgDto(row,params);
                    }

                } else {
                    // Rows without SKU or lot are left for the second pass.
                    return;
                }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");
        // Second pass covers every not-point row, including those already handled in pass one.
        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        notPointList.forEach(row -> {
            if (row.getNumeric("re_qtys").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：re_qtys需求<=0。{}",CoreUtils.objectToJson(row));
                return;
            }
            // This key and mainKey below are the same mn_code + main_code combination, so both
            // read and write one counter.
            String locSubQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            // 对这个map赋初始值  0
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
            }

            // Pass two measures demand by re_qtys, not audit_uncmp_qty, minus what pass one and
            // earlier rows put on this main key; e.g. re_qtys 50 with 35 already taken leaves 15.
            BigDecimal thisPosMnQty = row.getNumeric("re_qtys");
            // mn_code  main_code
            String mainKey = getKey(row, new String[]{"mn_code", "main_code"});
            // 对这个map赋初始值  0
            if (mainAllotQtyRow.notExists(mainKey)) {
                mainAllotQtyRow.setNumeric(mainKey,BigDecimal.ZERO);
            }

            BigDecimal allotMainQty = mainAllotQtyRow.getNumeric(mainKey);
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty,allotMainQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：{},已分配：{}"
                    , row.getString("mtrl_code")
                    , row.getString("main_code")
                    , row.getString("sku_code")
                    , row.getString("lotno")
                    , thisPosMnQty, allotMainQty);

            if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            // 用于判断是否需要update  bs_mtrl_opt_fg 表的a_optfqty的值
            boolean isUpd = false;
            String key = getMpRecDataKey(row);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }
            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key,List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }
            // Same taking rule as pass one; LPNs taken in pass one are already in existsLpnRow and
            // are skipped.
            for (DataRow lpnRow : recLpnStockList) {
                // 已被分配的Lpn数据，跳过
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }
                if (BigDecimal.ZERO.compareTo(thisPosMnQty)>=0){
                    // 结果小于等于0
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
                // 如果是 立库，那么就关联物料与货物关系，并且生成 bs_rcd
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    // 说明是智能小车拣货模式
                    if (type == 4) {
                        insertBsAgvCtuPrelockAndQueue(lpnRow,addLockParams,existsLockMap);
                    } else {
                        // 关联物料与货物关系，产生未出库GlodRcd
                        bindLpnStock(row,lpnRow,params);
                        // 生成库位数据，准备拣货
                        insertWmsSwhQueue(row,lpnRow,params,insertQueueList);
                    }
                    isUpd = true;
                }
                // 记录已分配的 lpn_id
                existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                if(lpnQty.compareTo(thisPosMnQty)>0) {
                    // 这个记录的数量，比剩余要备的料，还要多，所以本次消化品的数量就是剩余要备的料的量
                    // 比如   lpn数量100，thisPosMnQty：30，那么本次就是用掉30
                    thisPosMnQty = BigDecimal.ZERO;
                }else {
                    // 本次消化掉 lpn数量
                    // 比如   lpn数量5，thisPosMnQty是30，那么用掉5 之后，还剩下 25
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                // Only the main-material counter is raised here, so later rows with the same
                // mn_code and main_code see less remaining demand.
                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                // 修改对应料的 分配的数量
                mainAllotQtyRow.setNumeric(locSubQtyKey,mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            // 只有绑定了立库LPN时此值才为true
            // 已被绑定了锁，然后将mtrl表中更新a_optfqty的值
            if (isUpd) {
                updateBsMtrlOptFgDto(row,params);
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");
        logger.debug("------本次锁定LPN数量:{}条 ",insertQueueList.size());
        // 批量新增 queue
        if (insertQueueList.size() > 0) {
            // One insert per call; if nothing was passed through insertWmsSwhQueue, no insert is
            // made.
            this.masterDaoHelper.insertTable("wms_swh_queue",insertQueueList);
        }

    }


    /**
     * Runs the not-point allotment first, then the point_tag "0" rows. The used-LPN set created
     * here is shared with the not-point call, so an lpn_id taken there is excluded from this loop.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // 已分配的 lpn_id
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 1、先执行 物料列表 循环（不点选物料）
        this.allotRecDataToMpListByNotPointForBase(mtrlDtTable,recMtrlRow,params,type,existsLpnRow);

        // 2、再执行 点选物料的 物料列表 循环（点选物料）
        List<DataRowImpl> pointList = mtrlDtTable.stream().filter(row -> "0".equals(row.getString("point_tag"))).collect(Collectors.toList());
        // The not-point allotment above has already run even when there are no point rows.
        if (pointList.isEmpty()) {
            return;
        }
        params.setNull("mo_grp");

        // 添加到预锁定表的container
        DataRow addLockParams = DataRowImpl.create();
        // The pre-lock context, lock map and counters are separate from those of the not-point
        // call; only existsLpnRow carries over.
        addLockParams.addAll(params);
        // 预锁定的wms_code MAP
        DataRow existsLockMap = DataRowImpl.create();

        // 批量新增的 swh_queue 的集合
        List<DataRow> insertQueueList = new ArrayList<>();
        // 每个物料已经分配的量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        // A plain for loop, so continue here moves on to the next material row.
        for (DataRowImpl row : pointList) {

            // 输出用
            params.setString("mn_code",row.getString("pmn_code"));
            // 输出用
            params.setString("phase_code",row.getString("phase_code"));
            // mn_code 和 mo_code 二选一
            params.setNull("mo_code");
            // 如果是平台单，那么 params 就还要把 mo_code 给填上
            if (10 == row.getInt("wave_ref_type")) {
                // 此处为了输出，特意拟定的属性名称
                params.setString("mo_code",row.getString("pmn_code"));
            }

            if (row.getNumeric("audit_uncmp_qty").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：audit_uncmp_qty需求<=0。{}",CoreUtils.objectToJson(row));
                continue;
            }
            // This counter lives only in this method and is keyed by pmn/main/mtrl/SKU/lot, so
            // not-point allotments never reduce a point row's demand; only their LPNs are
            // excluded.
            String locSubQtyKey = getKey(row, new String[]{"pmn_code", "main_code","mtrl_code","sku_code","lotno"});
            // 上一次分配的结果
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                // 对这个map赋初始值  0
                allotMtrlRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
            }
            // Demand is audit_uncmp_qty minus earlier allotment under the same key, e.g. two rows
            // needing 30 each where the first took 40: the second gets 30 - 40 = -10 and is
            // skipped.
            BigDecimal thisPosMnQty = row.getNumeric("audit_uncmp_qty");
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{} - 物料SKU批次剩余可备料数：{},已分配：{}"
                    ,row.getString("mtrl_code"),row.getString("sku_code"),row.getString("lotno"), thisPosMnQty, allotMtrlQty);
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty,allotMtrlQty);
            if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }
            // 用于判断是否需要update  bs_mtrl_opt_fg 表的a_optfqty的值
            boolean isUpd = false;
            String key = getMpRecDataKey(row);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            }
            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key,List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                continue;
            }
            // Same LPN taking rule as the not-point passes, using the used-LPN set they filled.
            for (DataRow lpnRow : recLpnStockList) {
                // 已被分配的Lpn数据，跳过
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }
                if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)){
                    // 结果小于等于0
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
                // 如果是 立库，那么就关联物料与货物关系，并且生成 bs_rcd
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    // 说明是智能小车拣货模式
                    if (type == 4) {
                        // As in the not-point passes, the CTU path only pre-locks and queues
                        // nothing in insertQueueList.
                        insertBsAgvCtuPrelockAndQueue(lpnRow,addLockParams,existsLockMap);
                    } else {
                        // 关联物料与货物关系，产生未出库GlodRcd
                        bindLpnStock(row,lpnRow,params);
                        // 生成库位数据，准备拣货
                        insertWmsSwhQueue(row,lpnRow,params,insertQueueList);
                    }
                    isUpd = true;
                }
                // 记录已分配的 lpn_id
                existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");
                if(lpnQty.compareTo(thisPosMnQty)>0) {
                    // 这个记录的数量，比剩余要备的料，还要多，所以本次消化品的数量就是剩余要备的料的量
                    // 比如   lpn数量100，thisPosMnQty：30，那么本次就是用掉30
                    thisPosMnQty = BigDecimal.ZERO;
                }else {
                    // 本次消化掉 lpn数量
                    // 比如   lpn数量5，thisPosMnQty是30，那么用掉5 之后，还剩下25
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                // Only this method's key counter grows, again by the full lpnQty.
                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);
                // 修改对应料的 分配的数量
                allotMtrlRow.setNumeric(locSubQtyKey,allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            // 只有绑定了立库LPN时此值才为true
            // 已被绑定了锁，然后将mtrl表中更新a_optfqty的值
            if (isUpd) {
                updateBsMtrlOptFgDto(row,params);
            }
        }

        logger.debug("------本次锁定LPN数量:{}条 ",insertQueueList.size());
        // 批量新增 queue
        if (insertQueueList.size() > 0) {
            // Queue rows from point allotments are inserted separately from those written by the
            // not-point call.
            this.masterDaoHelper.insertTable("wms_swh_queue",insertQueueList);
        }

    }

    /**
     * Asks the recommendation service about one material row at a time, wrapped in a one-row table
     * under wms_mn_mtrl_dt_table together with org, wave and recommend_type from params.
     */
    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
        // 获取推荐的 LPN 的数据
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code", params.getString("org_code"));
        recParams.setString("wave_code",params.getString("wave_code"));
        DataTable dataTable = new DataTable();
        // The cast requires row to be a DataRowImpl; any other DataRow implementation throws
        // ClassCastException.
        dataTable.add((DataRowImpl) row);
        recParams.setObject("wms_mn_mtrl_dt_table",dataTable);
        recParams.setInt("recommend_type",params.getInt("recommend_type"));
        return this.wmsWavePickByLpnService.getMtrlRecommendDtByWaveRefType(recParams);
    }

    @Override
    protected String getMpRecDataKey(DataRowImpl row) {
        // The allotment loops read recMtrlRow with this same key, so a row finds LPNs only if its
        // list is stored under pmn_code/mtrl_code/sku_code/lotno.
        return getKey(row, new String[]{"pmn_code", "mtrl_code", "sku_code", "lotno"});
    }

}
