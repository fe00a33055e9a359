/*
 * Handles outbound removal of warehouse stock by LPN, either a single LPN or a container whose
 * tree holds several stock LPNs. The scan, check and third-party check entry points resolve the
 * LPN into a table of stock rows. checkDsStockDataTable then validates that table and merges
 * location and shelf-device data into each row. The save entry points clear each LPN's location in
 * bs_lpn_stock and write an IMS log, a business log and a bs_storeloc_tran record. saveDataByLpn
 * then sends shelf-light commands built from the merged rows and copies store and material data of
 * the first stock row back into the caller's params.
 */
package com.renvevex.ims.common.service.wms.putoutmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 根据lpn出库时处理
 */
public class WmsPutOutByLpnService extends BaseService {

    /**
     * Only used to record errors from shelf-device calls, which are logged and swallowed rather
     * than rolled back.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;
    
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    
    
    /**
     * 出库明细保存时根据 LPN 出库特殊处理
     */
    @MasterTransactional
    public void saveDataByLpn(DataRow params) {
        // Ends with at least one row, because getBsLpnStockData throws on an empty result and the
        // single-LPN branch adds exactly one row; the get(0) below relies on this.
        DataTable dsStockTable = new DataTable();
        if (bsLpnCommonService.isPackLpn(params)) {
            dsStockTable = getBsLpnStockData(params);
        } else {
            dsStockTable.add(checkBsLpnStock(params));
        }
        // Must run before the loop and before saveByLightOffOneStoreloc, because it merges
        // is_swh_loc, swh_dmd_type and swh_colour_code into each row, which the light-off step
        // reads.
        checkDsStockDataTable(params, dsStockTable);
        for (DataRow lpnStockRow : dsStockTable.getRows()) {
            DataRow updateParams = new DataRowImpl();
            // updateParams gets the row's current values through setOldColumnCodeAndValueFromRow,
            // and storeloc_code is then nulled so the stock row no longer points at a location.
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, lpnStockRow, "org_code", "lpn_id", "lpn", "storeloc_code");
            updateParams.setNull("storeloc_code");
            if (params.getInt("scan_lpn_type") == 1) {
                // 移动LPN，需要清空绑定的集装箱
                updateParams.setObject("old_ext_lpn", lpnStockRow.getObject("ext_lpn"));
                updateParams.setNull("ext_lpn");
            }
            masterDaoHelper.updateTable("bs_lpn_stock", updateParams);
            // True only for scan_lpn_type 1, since only that branch nulls ext_lpn. The container
            // code passed on is the pre-update value still held in lpnStockRow.
            if (updateParams.existsAndIsNull("ext_lpn")) {
                String orgCode = lpnStockRow.getString("org_code");
                String extLpn = lpnStockRow.getString("ext_lpn");
                bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, extLpn);
            }
            DataRow imsLogParams = new DataRowImpl();
            imsLogParams.setString("log_type", "m");
            imsLogParams.setObject("log_data", updateParams);
            // The document code is the LPN, read through getStringOrOld so the old value is used
            // when no new one is set.
            imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lpn"));
            masterDaoHelper.insertImsLog(imsLogParams);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("evt_code", "EVT_WMS00051");
            BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), lpnStockRow, "org_code", "lpn_id", "lpn", "mtrl_code");
            // The business log body carries the changed bs_lpn_stock columns under event
            // EVT_WMS00051, together with the stock row's keys and material.
            bsLogDto.add("bs_lpn_stock").addAll(updateParams);
            bsService.insertBsLog(bsLogDto);

            // Writes one location transaction per stock row, copying store and location from
            // lpnStockRow, which still holds the pre-update storeloc_code.
            DataRow insertDataRow = new DataRowImpl();
            BsUtils.setColumnCodeAndValueFromRow(insertDataRow, lpnStockRow, "org_code", "lpn_id", "lpn", "mtrl_code", "store_code", "storeloc_code");
            // A fresh sequence value is drawn per row, so a container with three stock LPNs
            // produces three transactions with distinct loctran_inc values.
            insertDataRow.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            insertDataRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
            insertDataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
            // The quantity is the LPN's full lpn_qty, because the whole LPN leaves its location.
            // opt_src_type and io_type are fixed codes shared with saveByLpnForThird.
            insertDataRow.setObject("trx_qty", lpnStockRow.getObject("lpn_qty"));
            insertDataRow.setInt("opt_src_type", 66);
            insertDataRow.setInt("io_type", 2);
            masterDaoHelper.insertTable("bs_storeloc_tran", insertDataRow);
        }
        // Runs once after the loop, not per row. If the scanned LPN's tree row still names an
        // ext_lpn, the LPN's pack relation is re-added and that parent relation is removed when it
        // has become empty.
        if (params.getInt("scan_lpn_type") == 2) {
            // 有集装箱的LPN需要将剩余的箱数重新添加到关系树中
            DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(params);
            if (bsLpnTreeRow != null && bsLpnTreeRow.existsAndNotEmpty("ext_lpn")) {
                DataRow updateParams = DataRowImpl.create();
                updateParams.setString("org_code", params.getString("org_code"));
                updateParams.setString("lpn", params.getString("lpn"));
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(updateParams);
                bsLpnCommonService.deletePackRelationWhenEmpty(params.getString("org_code"), bsLpnTreeRow.getString("ext_lpn"));
            }
        }

        // Device errors inside this call are caught and logged, so they never roll back the stock
        // updates above.
        saveByLightOffOneStoreloc(params, dsStockTable);

        //将第一条库存信息的物料、仓库信息添加的参数中
        DataRow bsLpnRow = dsStockTable.get(0);
        // Only the first stock row is used, so a container whose rows span several stores reports
        // the first row's store and material in params.
        DataRow bsStoreRow = checkHelper.checkData("bs_store", bsLpnRow, 1L);
        params.setString("store_code", bsStoreRow.getString("store_code"));
        params.setString("store_name", bsStoreRow.getString("store_name"));
        // Missing quantity defaults to zero and missing material fields to empty strings, so the
        // caller never gets nulls here.
        params.setNumeric("lpn_qty", DataRowUtils.getNumericOrDef(bsLpnRow, "lpn_qty",BigDecimal.ZERO));
        params.setString("mtrl_code", DataRowUtils.getStringOrDef(bsLpnRow, "mtrl_code",""));
        params.setString("mtrl_name", DataRowUtils.getStringOrDef(bsLpnRow, "mtrl_name",""));
        params.setString("mtrl_desc", DataRowUtils.getStringOrDef(bsLpnRow, "mtrl_desc",""));
    }
    
    
    /**
     * 根据出库对应的库位绑定的穿梭车设备、创建出库RO或详细LPN关灭储位灯
     * @param dsStockData 出库明细表
     */ 
    private void saveByLightOffOneStoreloc(DataRow params, DataTable dsStockData) {
        // Rows of demand type 1 are collected for one shelf light-off call. Rows of demand type 4
        // that carry a colour are matched to their queue entry for induct-shelf take-out.
        DataTable linghtStorelocCodes = new DataTable();
        DataTable inductStorelocCodes = new DataTable();
        dsStockData.forEach(row -> {
            // Rows flagged "n" are skipped, as are rows whose swh_dmd_type is neither 1 nor 4.
            if ("n".equals(row.getString("is_swh_loc"))) {
                return ;
            }
            if (!Arrays.asList(1, 4).contains(row.getInt("swh_dmd_type"))) {
                return ;
            }
            // Errors are caught per row, so one failed queue lookup drops only that row and the
            // remaining rows are still sent.
            try {
                if (1 == row.getInt("swh_dmd_type")) {
                    linghtStorelocCodes.add(row);
                } else if (!row.notExistsOrIsNull("swh_colour_code")){
                    String querySql = "select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n"
                            + "from wms_swh_queue \n"
                            + "where swh_dev_code =:swh_dev_code and lpn_id =:lpn_id \n"
                            + "and store_code=:store_code and storeloc_code =:storeloc_code \n"
                            + "and is_del ='n' and swh_op_type = 1 and swh_dmd_type =4 \n"
                            + "order by created_date desc ";
                    // The query orders by created_date descending and selectOne takes a single
                    // row, so the newest matching type 4 queue entry for this device, LPN and
                    // location is used.
                    DataRow result = masterDaoHelper.selectOne(querySql, DataRowImpl.create().addAll(row));
                    if (result != null) {
                        DataRowImpl swhQueueRow = new DataRowImpl();
                        swhQueueRow.addAll(result);
                        // The colour is not in the queue table, so it is carried over from the
                        // stock row for the per-device call below.
                        swhQueueRow.setString("swh_colour_code", row.getString("swh_colour_code"));
                        inductStorelocCodes.add(swhQueueRow);
                    }
                }
            }catch(Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
        });
        try {
            if (linghtStorelocCodes.isNotEmpty()) {
                DataRow sendParams = DataRowImpl.create();
                sendParams.setString("org_code", params.getString("org_code"));
                sendParams.setObject("storeloc_codes", linghtStorelocCodes);
                wmsSwhDevApiService.lightOffShelfStorelocs(sendParams);
            }
            
            if (inductStorelocCodes.isNotEmpty()) {
                // Rows are grouped by device, with one take-out call per device. For example, two
                // rows on device A and one on device B give two calls. Each call uses the colour
                // of the first row in its group.
                Map<String, List<DataRowImpl>> swhDevGroup = (Map) inductStorelocCodes.stream().collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_dev_code")));
                swhDevGroup.forEach((swhDevCode, swhStorelocList) -> {
                    DataRow sendParams1 = DataRowImpl.create();
                    sendParams1.setString("org_code", params.getString("org_code"));
                    sendParams1.setString("swh_colour_code", swhStorelocList.get(0).getString("swh_colour_code"));
                    DataTable storelocCodes = new DataTable();
                    storelocCodes.addRows(swhStorelocList);
                    sendParams1.setObject("storeloc_codes", storelocCodes);
                    wmsSwhDevApiService.takeOutForInductShelf(sendParams1);
                });
            }
        } catch(Exception e) {
            // A failure in the light-off call skips the induct calls too, since both share this
            // try block. The error is only logged.
            logger.error(e.getMessage(), e);
        }
    }
    
    
    /**
     * 检查LPN号是否存在
     */
    public void checkLpnForThird(DataRow params) {
        // org_code and lpn_id must both be present before any lookup.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_id"}, 3L);
        
        checkImsOrgData(params);

        DataTable dsStockTable = new DataTable();
        // Uses the caller-supplied scan_lpn_type rather than parsing a QR code. Value 2 means the
        // LPN is treated as a container.
        if (BsUtils.checkColumnEquals(params, "scan_lpn_type", 2)) {// 集装箱
            DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", params, 513L);
            // The container's lpn_loc_stat must be 1, otherwise checkStat rejects it.
            checkHelper.checkStat(bsLpnRegRow, "lpn", "lpn_loc_stat", 1);

            // A registered container with no tree row is rejected with wms.msg.0615 before its
            // contents are read.
            DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(bsLpnRegRow);
            if (null == bsLpnTreeRow) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0615", bsLpnRegRow.getString("lpn")));
            }
            dsStockTable = getBsLpnStockData(params);
        } else {
            dsStockTable.add(checkBsLpnStock(params));
        }
        // is_check_tower_loc is not set on this path, so locations of demand type 0 are accepted
        // here, unlike in checkStepScanLpn.
        checkDsStockDataTable(params, dsStockTable);
    }
    
    /**
     * 根据LPN出库登记出库信息
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // Handles exactly one LPN looked up by lpn_id, with no container expansion and no
        // shelf-light step.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_id"}, 3L); 
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 4099L);
        DataRow updateParams = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, lpnStockRow, "org_code", "lpn_id", "lpn", "storeloc_code");
        updateParams.setNull("storeloc_code");
        // Whether ext_lpn is cleared depends on the stored lpn_type of the stock row, not on a
        // scan type from the request.
        if (lpnStockRow.getInt("lpn_type") == 1) {
            // 移动LPN，需要清空绑定的集装箱
            updateParams.setObject("old_ext_lpn", lpnStockRow.getObject("ext_lpn"));
            updateParams.setNull("ext_lpn");
        }
        masterDaoHelper.updateTable("bs_lpn_stock", updateParams);
        // Only reached for lpn_type 1. The old ext_lpn read before the update lets the now
        // possibly empty container relation be removed.
        if (updateParams.existsAndIsNull("ext_lpn")) {
            String orgCode = lpnStockRow.getString("org_code");
            String extLpn = lpnStockRow.getString("ext_lpn");
            bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, extLpn);
        }
        DataRow imsLogParams = new DataRowImpl();
        imsLogParams.setString("log_type", "m");
        imsLogParams.setObject("log_data", updateParams);
        imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lpn"));
        masterDaoHelper.insertImsLog(imsLogParams);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00051");
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), lpnStockRow, "org_code", "lpn_id", "lpn", "mtrl_code");
        bsLogDto.add("bs_lpn_stock").addAll(updateParams);
        bsService.insertBsLog(bsLogDto);

        DataRow insertDataRow = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(insertDataRow, lpnStockRow, "org_code", "lpn_id", "lpn", "mtrl_code", "store_code", "storeloc_code");
        insertDataRow.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
        insertDataRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
        insertDataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertDataRow.setObject("trx_qty", lpnStockRow.getObject("lpn_qty"));
        insertDataRow.setInt("opt_src_type", 66);
        insertDataRow.setInt("io_type", 2);
        // Writes the same transaction record as saveDataByLpn, with the full lpn_qty and the same
        // fixed source and direction codes.
        masterDaoHelper.insertTable("bs_storeloc_tran", insertDataRow);
    }
    
    
    /**
     * Throws through checkData when the organisation in params cannot be found.
     */
    public void checkImsOrgData(DataRow params) {
        checkHelper.checkData("ims_org", params, 9L);
    }
    
    /**
     * 扫描LPN
     */
    public void checkStepScanLpn(DataRow params) {
        // Mutates params: it sets lpn and scan_lpn_type from the QR code, then is_check_tower_loc,
        // store_code and store_name.
        checkImsOrgData(params);
        /* 解析LPN二维码并设置扫描类型 */
        analysisLpnQrcode(params);

        DataTable dsStockTable = new DataTable();
        // A container must be registered, in location state 1 and present in the LPN tree before
        // its contents are collected.
        if (2 == params.getInt("scan_lpn_type")) {
            /*判断集装箱是否有效*/
            DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", params, 513L);
            /*判断集装箱的位置状态是否有效*/
            checkHelper.checkStat(bsLpnRegRow, "lpn", "lpn_loc_stat", 1);

            // 获取箱子关系数据行，关系不存在时为空
            DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(bsLpnRegRow);
            if (null == bsLpnTreeRow) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0615", bsLpnRegRow.getString("lpn")));
            }
            /* 获取箱内明细并进行判断，判断是否存在库存，是否是锁定 */
            dsStockTable = getBsLpnStockData(params);
        } else {
            dsStockTable.add(checkBsLpnStock(params));
        }
        
        // 检查塔道位
        params.setObject("is_check_tower_loc", "y");
        // Setting is_check_tower_loc to "y" first makes this check reject stock sitting on a shelf
        // location of demand type 0.
        checkDsStockDataTable(params, dsStockTable);

        //将第一条库存信息的仓库信息添加的参数中
        DataRow bsLpnRow = dsStockTable.get(0);
        // Store data is taken only from the first stock row, for display on the next scan step.
        DataRow bsStoreRow = checkHelper.checkData("bs_store", bsLpnRow, 1L);
        BsUtils.setColumnCodeAndValueFromRow(params, bsStoreRow, "store_code", "store_name");
    }

    /* 检查LPN库存 */
    public DataRowImpl checkBsLpnStock(DataRow params) {
        // Builds a separate check row holding org_code, lpn, the check code and model name, so
        // params itself is not passed to checkData.
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        lpnStockCheckDataRow.setLong("check_type", 70377371882497L);
        lpnStockCheckDataRow.setString("model_code", "bs_lpn_stock");
        checkHelper.checkData(lpnStockCheckDataRow);
        // Returns the stock row that the rest of the method enriches. Because lpnStockRow is
        // modified before the copy, the added storesub_code and storerack_code end up in the
        // result.
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        DataRowImpl lpnStockRowImpl = new DataRowImpl();
        // Check code 0 is used here and the null result is tolerated, so an LPN whose location is
        // not found just lacks the sub-area and rack codes.
        DataRow bsStoreLocRow = checkHelper.checkData("bs_storeloc", lpnStockRow, 0L);
        if (bsStoreLocRow != null) {
            BsUtils.setColumnCodeAndValueFromRow(lpnStockRow, bsStoreLocRow, "storesub_code", "storerack_code");
        }
        // The copy into a DataRowImpl gives callers a row they can add straight into a DataTable.
        lpnStockRowImpl.addAll(lpnStockRow);
        // The material must exist. Its name and description are added for display and are later
        // copied to params by saveDataByLpn.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        lpnStockRowImpl.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        lpnStockRowImpl.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        return lpnStockRowImpl;
    }

    /**
     * 检查LPN列表是否都存在和有效，以及锁定检查
     */
    private void checkDsStockDataTable(DataRow params, DataTable dsStockTable) {
        
        // Only the presence of the key matters, not its value. The distinct material codes of all
        // rows are checked in one call for the current user, or for an empty user code when no
        // user is logged in.
        if (params.exists("put_out_check_user_mtrl_power")) {
            List<String> mtrlCodes = dsStockTable.stream().map(row -> row.getString("mtrl_code")).distinct().collect(Collectors.toList());
            DataRow checkMtrlUserParams = BsUtils.addColumnCodePrefixA(params, "org_code");
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlUserParams.setString("auser_code", userCode);
            checkMtrlUserParams.setObject("amtrl_codes", mtrlCodes);
            checkMtrlUserParams.setInt("auser_ctl_item", 1);
            bsService.bsCheckMtrlUserPower(checkMtrlUserParams);
        }
        
        DataRow bsStorelocData = CaseSensitiveDataRowImpl.create();
        dsStockTable.forEach(row -> {
            // Each row is checked for a stock-take lock on its material and location. The first
            // locked row aborts with wms.msg.0610, naming the location and the stock-take code.
            DataRow checkLockResult = wmsTsHdCustomService.getMtrlLockInfoForRo(BsUtils.addColumnCodePrefixA(row, "org_code", "mtrl_code", "store_code", "storeloc_code", "storesub_code", "storerack_code", "sku_code", "cust_code"));
            if ("y".equals(checkLockResult.getString("is_lock"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0610", row.getString("storeloc_code"), checkLockResult.getString("ts_code")));
            }
            
            String storelocCode = row.getString("storeloc_code");
            DataRow bsStoreLocRow = DataRowImpl.create();
            // Location lookups are cached by storeloc_code for this call, so several LPNs on one
            // location cost a single query. An unknown location aborts the whole check.
            if (bsStorelocData.exists(storelocCode)) {
                bsStoreLocRow = bsStorelocData.getObject(storelocCode, DataRow.class);
            } else {
                String querySql = "select a.storeloc_code,a.swh_dev_code,"
                        + "a.is_swh_loc ,b.swh_dmd_code,c.swh_dmd_type  \n" + 
                        "from bs_storeloc a left join bs_swh_dev b on a.swh_dev_code = b.swh_dev_code \n" + 
                        "left  join bs_swh_dmd c on b.swh_dmd_code=c.swh_dmd_code \n" + 
                        "where a.org_code =:org_code and a.storeloc_code =:storeloc_code \n";
                bsStoreLocRow = masterDaoHelper.selectOne(querySql, DataRowImpl.create().addAll(row));
                if (bsStoreLocRow == null) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(row, "org_code", "storeloc_code"));
                }
                bsStorelocData.setObject(storelocCode, bsStoreLocRow);
            }
            // Merging writes is_swh_loc, swh_dev_code, swh_dmd_code and swh_dmd_type into the
            // stock row itself, which is how later steps see them.
            row.addAll(bsStoreLocRow);
            
            // Cleared on every row so a colour is present only when the lookup below finds one.
            row.setNull("swh_colour_code");
            String isSwhLoc = row.getString("is_swh_loc");
            String swhDevCode = row.getString("swh_dev_code");
            // Device checks apply only to shelf locations marked "y" that have a device code.
            // Other rows keep a null colour and are skipped by the light-off step.
            if ("y".equals(isSwhLoc) && StringUtils.isNotBlank(swhDevCode)) {
                // 需要检查塔道位时，需求类型为0的储位不允许出库
                if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_tower_loc", "n"))
                        && row.existsAndNotNull("swh_dmd_type") && 0  == row.getInt("swh_dmd_type")) {
                    // The demand type value is turned into its display name only for the error
                    // message.
                    String swhDmdTypeName = columnMapHelper.getColumnValueName("swh_dmd_type", row.getInt("swh_dmd_type"));
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2181", row.getString("lpn"), row.getString("storeloc_code")
                            , row.getString("swh_dmd_code"), swhDmdTypeName));
                }
                
                // For demand type 4, the class 1 colour of the demand is attached. If several
                // exist, selectOne decides which one is used.
                if (row.existsAndNotEmpty("swh_dmd_code") && 4 == row.getInt("swh_dmd_type")) {
                    String sql = "select swh_colour_code from bs_swh_colour where swh_dmd_code =:swh_dmd_code and "
                            + "swh_colour_cls = 1\n";
                    DataRow colorRow = masterDaoHelper.selectOne(sql, DataRowImpl.create().addAll(row));
                    if (colorRow != null) {
                        row.setObject("swh_colour_code", colorRow.getObject("swh_colour_code"));
                    }
                }  
            }
            
        });
    }

    /* 获取箱内明细 */
    private DataTable getBsLpnStockData(DataRow params) {
        // The tree row supplies node_path, and an LPN missing from the tree is rejected with
        // wms.msg.0615.
        DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(params);
        if (null == bsLpnTreeRow) {
        	throw new BusinessException(messageHelper.getAsFormat("wms.msg.0615", params.getString("lpn")));
        }
        DataRow queryParams = DataRowImpl.create();
        String nodePath = bsLpnTreeRow.getString("node_path");
        // The LIKE prefix selects the node and all its descendants. For example, a path "N1"
        // becomes "N1%", which matches "N1" and "N1.2".
        queryParams.setString("node_path", nodePath + "%");
        queryParams.setObject("org_code", params.getObject("org_code"));
        // A stock row is included when its ext_lpn is a tree node under the path, its quantity is
        // positive, loc_stat is 1 and lpn_lock_type is 0. Its location must also exist in
        // bs_storeloc.
        String queryDsStockSql = " select a.org_code,a.lpn_id,a.lpn,a.mtrl_code,a.lpn_qty,a.ext_lpn,a.store_code,a.sku_code,a.cust_code, \n"
                + "b.storeloc_code,b.storesub_code,b.storerack_code from bs_lpn_stock a inner join bs_storeloc b on a.org_code = b.org_code  \n"
                + "and a.store_code = b.store_code and a.storeloc_code = b.storeloc_code \n"
                + " where exists ( select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn and x.org_code =:org_code and x.node_path like :node_path ) "
                + "and a.lpn_qty > 0 and a.loc_stat = 1  and a.lpn_lock_type = 0";

        DataTable dsStockTable = masterDaoHelper.select(queryDsStockSql, queryParams);
        // A container with no qualifying stock is rejected with wms.msg.0227 instead of returning
        // an empty table.
        if (dsStockTable.isEmpty()) {
        	throw new BusinessException(messageHelper.getAsFormat("wms.msg.0227", params.getString("lpn")));
        }
        // 检查第一条库存信息
        checkHelper.checkData("bs_lpn_stock", dsStockTable.get(0), 70368744177665L);
        return dsStockTable;
    }   

    /* 解析QR码获取LPN */
    private void analysisLpnQrcode(DataRow params) {
        // 这里调用id Lpn qrcode service 检查并获取LPN
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        // Defaults to 1, a single LPN, and switches to 2 when the resolved LPN is a pack LPN.
        // Callers branch on these two values.
        params.setInt("scan_lpn_type", 1);
        if (bsLpnCommonService.isPackLpn(lpn)) {
            params.setInt("scan_lpn_type", 2);
        }
    }

}
