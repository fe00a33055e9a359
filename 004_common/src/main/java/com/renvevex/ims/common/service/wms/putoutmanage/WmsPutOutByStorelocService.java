/*
 * Takes all stock off one storage location in a single outbound step. It checks the location, the
 * user's permissions and material locks, then clears storeloc_code on every qualifying stock row
 * and records a location transaction and two log entries per row; for a smart-shelf location it
 * may also ask the device service to turn lights off. saveByStorelocCode runs checkStorelocCode,
 * then checkDsStockData, then saveDataByDsStockRow per row, then the light-off step. The shared
 * params row carries state between these calls: checkStorelocCode stores bs_storeloc_row, which
 * the light-off step reads back, and checkDsStockData overwrites store_code. checkAllStep runs the
 * checks without writing anything.
 */
package com.renvevex.ims.common.service.wms.putoutmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsPutOutByStorelocService extends BaseService {

    /**
     * Used only to record the errors that the light-off step catches and swallows.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;

    /**
     * 全流程校验
     * @param params
     */
    public void checkAllStep(DataRow params) {
        // The org and store check runs first and copies store_name onto params; the location check
        // then returns the stock rows that the permission and lock check needs.
        checkOrgCodeAndStoreCode(params);
        DataTable dsStockData = checkStorelocCode(params);
        // Passing mtrl_code as the distinct column means the lock check runs once per distinct
        // material code, not once per stock row.
        checkDsStockData(params, dsStockData, "mtrl_code");
    }

    /**
     * 校验组织和门店编码
     * @param params
     */
    public void checkOrgCodeAndStoreCode(DataRow params) {
        checkHelper.checkData("ims_org", params, 9L);
        DataRow bsStoreRow = checkHelper.checkData("bs_store", params, 328201L);
        params.setString("store_name", bsStoreRow.getString("store_name"));
    }

    @MasterTransactional
    public void saveByStorelocCode(DataRow params) {
        // This call must come before saveByLightOffOneStoreloc, because it puts bs_storeloc_row
        // into params and that method reads it back. Unlike checkAllStep, the org and store check
        // is not run here.
        DataTable dsStockData = checkStorelocCode(params);
        checkDsStockData(params, dsStockData, "mtrl_code");
        // Each stock row is updated, logged and given a transaction record on its own, in query
        // order.
        for (DataRow dsRow : dsStockData.getRows()) {
            saveDataByDsStockRow(params, dsRow);
        }

        // 出库一个货位时可能会派亮灯作业
        saveByLightOffOneStoreloc(params, dsStockData);

        // 删除多余的参数
        params.remove("ds_stock");
    }

    /**
     * 出库一个货位时可能会派亮灯作业
     * @param params
     *      org_code    组织代码
     *      store_code  门店代码
     *      storeloc_code  货位代码
     *      bs_storeloc_row  货位信息
     * @param dsStockData
     */
    private void saveByLightOffOneStoreloc(DataRow params, DataTable dsStockData) {
        // Filled in by checkStorelocCode earlier in the same save.
        DataRow bsStorelocRow = params.getObject("bs_storeloc_row", DataRow.class);
        // 非智能货位时无需派亮灯作业
        if ("n".equals(bsStorelocRow.getString("is_swh_loc"))) {
            return;
        }
        // 无智能设备时无需派亮灯作业
        if (bsStorelocRow.notExistsOrIsEmpty("swh_dev_code")) {
            return;
        }
        // 设备需求类型非 1 或 4 时无需派亮灯作业
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", bsStorelocRow, 0L);
        if (bsSwhDevRow == null) {
            return;
        }
        if (!Arrays.asList(1, 4).contains(bsSwhDevRow.getInt("swh_dmd_type"))) {
            return;
        }
        try {
            // Demand type 1 lights off the whole location in one call. Type 4 goes on to look up a
            // colour and the queued put-away entries.
            if (1 == bsSwhDevRow.getInt("swh_dmd_type")) {
                wmsSwhDevApiService.lightOffShelfStorelocOne(bsStorelocRow);
                return;
            }
            // 查询该需求类型下的灯色
            String sql = "select swh_colour_code from bs_swh_colour where swh_dmd_code =:swh_dmd_code and swh_colour_cls = 1\n";
            // The device row supplies the swh_dmd_code binding; if no colour of class 1 exists,
            // nothing is sent.
            DataRow colorRow = masterDaoHelper.selectOne(sql, bsSwhDevRow);
            if (colorRow == null) {
                return;
            }
            DataTable storelocCodes = new DataTable();

            String querySql = "select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n" +
                    "from wms_swh_queue \n" +
                    "where swh_dev_code =:swh_dev_code and lpn_id =:lpn_id \n" +
                    "and store_code=:store_code and storeloc_code =:storeloc_code \n" +
                    "and is_del ='n' and swh_op_type = 1 and swh_dmd_type =4 \n" +
                    "order by created_date desc ";
            // 按库存行查询亮灯队列(wms_swh_queue)中智能设备的待上架亮灯信息
            dsStockData.forEach(lpnRow -> {
                // Each stock row's columns (lpn_id, storeloc_code, store_code, swh_dev_code) bind
                // the query, which lists the newest queue entries first.
                DataRow result = masterDaoHelper.selectOne(querySql, DataRowImpl.create().addAll(lpnRow));
                if (result != null) {
                    storelocCodes.add((DataRowImpl)result);
                }
            });
            // If no stock row has a matching queue entry, no request is sent to the device.
            if (storelocCodes.isNotEmpty()) {
                DataRow sendParams = DataRowImpl.create();

                sendParams.setString("org_code", params.getString("org_code"));
                sendParams.setString("swh_colour_code", colorRow.getString("swh_colour_code"));
                sendParams.setObject("storeloc_codes", storelocCodes);

                wmsSwhDevApiService.takeOutForInductShelf(sendParams);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a device failure does not abort the stock
            // updates already made in this call.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 根据库存行更新数据
     * @param params
     * @param dsStockRow
     *      org_code, lpn_id, lpn, storeloc_code
     */
    private void saveDataByDsStockRow(DataRow params, DataRow dsStockRow) {
        DataRow updateParams = new DataRowImpl();
        // The four key columns are set as old values to identify the row, and storeloc_code then
        // gets a null new value. For example, stock at location A01 is matched on A01 and left
        // with no location.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dsStockRow,
                new String[] {"org_code", "lpn_id", "lpn", "storeloc_code"});
        updateParams.setNull("storeloc_code");
        masterDaoHelper.updateTable("bs_lpn_stock", updateParams);

        this.insertLog(dsStockRow, updateParams);

        // The stock row is re-read so that the quantity written to the transaction record and the
        // log comes from the stored record.
        DataRow lpnRow = checkHelper.checkData("bs_lpn_stock", dsStockRow, 1L);
        dsStockRow.setObject("lpn_qty", lpnRow.getObject("lpn_qty"));
        insertBsStorelocTranData(dsStockRow);
        insertBsLog(dsStockRow);
    }

    /**
     * 校验货位编码，返回有库存的库存信息
     * @param params
     * @return
     */
    private DataTable checkStorelocCode(DataRow params) {
        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 32777L);

        // Only stock with lpn_qty above 0, loc_stat 1 and lpn_lock_type 0 is picked. The join adds
        // the sub-area, rack and device codes that the lock check uses.
        String queryDsStockSql = " select a.org_code,a.lpn_id,a.lpn,a.mtrl_code,a.store_code,a.storeloc_code,a.lotno,a.sku_code,a.cust_code, \n"
                + "b.storesub_code,b.storerack_code,b.swh_dev_code \n"
                + "from bs_lpn_stock a \n"
                + "left join bs_storeloc b on a.org_code =b.org_code and a.store_code=b.store_code and a.storeloc_code =b.storeloc_code \n"
                + "where a.org_code =:org_code \n"
                + "and a.store_code =:store_code \n"
                + "and a.storeloc_code =:storeloc_code \n"
                + "and a.lpn_qty > 0 and a.loc_stat = 1 and a.lpn_lock_type = 0 \n";

        DataTable dsStockData = masterDaoHelper.select(queryDsStockSql, params);

        // An empty result stops the save with message wms.msg.0557, filled with the location and
        // store codes.
        if (dsStockData.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0557",
                    params.getString("storeloc_code"), params.getString("store_code")));
        }
        // Stored only after stock was found, for the light-off step to read.
        params.setObject("bs_storeloc_row", bsStorelocRow);
        return dsStockData;
    }

    /**
     * 判断权限和物料锁定
     * @param params
     */
    private void checkDsStockData(DataRow params, DataTable dsStockData, String distinctColumnCode) {

        // The material permission check runs whenever the key is present, whatever its value.
        if (params.exists("put_out_check_user_mtrl_power")) {
            // 用户有否物料货品类型权限
            List<String> mtrlCodes = dsStockData.stream().map(dsStockRow -> dsStockRow.getString("mtrl_code")).distinct().collect(Collectors.toList());
            DataRow checkMtrlUserParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code"});
            // With no logged-in user, an empty user code is sent.
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlUserParams.setString("auser_code", userCode);
            checkMtrlUserParams.setObject("amtrl_codes", mtrlCodes);
            checkMtrlUserParams.setInt("auser_ctl_item", 1);
            bsService.bsCheckMtrlUserPower(checkMtrlUserParams);
        }
        // 需要判断用户对门店的权限
        DataRow dsStockRow = dsStockData.getRows().get(0);
        DataRow checkStorePowerParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, dsStockRow,
                new String[] {"org_code", "store_code"});
        checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(checkStorePowerParams);

        // 过滤重复后校验是否被锁定
        List<DataRowImpl> storelocCodeList = dsStockData.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString(distinctColumnCode)))), ArrayList::new));

        DataRow checkLockResult;

        for (DataRow row : storelocCodeList) {
            checkLockResult = wmsTsHdCustomService.getMtrlLockInfoForRo(BsUtils.addColumnCodePrefixA(row,
                    new String[] {"org_code", "mtrl_code", "store_code", "storeloc_code", "storesub_code", "storerack_code", "sku_code", "cust_code"}));
            // The first locked row aborts with wms.msg.0610, naming the location and the ts_code
            // that holds the lock.
            if ("y".equals(checkLockResult.getString("is_lock"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0610",
                        row.getString("storeloc_code"), checkLockResult.getString("ts_code")));
            }
        }

        // store_code in params is overwritten with the value from the stock row.
        params.setString("store_code", dsStockRow.getString("store_code"));
    }

    /**
     * 插入货位业务
     * @param lpnStockRow
     *      无内部字段
     */
    private void insertBsStorelocTranData(DataRow lpnStockRow) {
        DataRow insertDataRow = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(insertDataRow, lpnStockRow,
                new String[] {"org_code", "lpn_id", "lpn", "mtrl_code", "store_code", "storeloc_code"});
        // Each transaction record takes a new loctran_inc sequence value.
        insertDataRow.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
        insertDataRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
        insertDataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        // The whole lpn_qty of the stock row is booked, because the row leaves the location
        // entirely.
        insertDataRow.setObject("trx_qty", lpnStockRow.getObject("lpn_qty"));
        insertDataRow.setInt("opt_src_type", 66);
        insertDataRow.setInt("io_type", 2);
        masterDaoHelper.insertTable("bs_storeloc_tran", insertDataRow);
    }

    /**
     * 插入日志
     * @param dsStockRow
     *      索引，lpn_qty
     */
    private void insertBsLog(DataRow dsStockRow) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsStockRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00051");
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), dsStockRow,
                new String[]{"org_code", "lpn_id", "lpn", "mtrl_code"});
        DataRow updatePrams = new DataRowImpl();
        // The old storeloc_code paired with a null new value mirrors the update made in
        // saveDataByDsStockRow.
        BsUtils.setOldColumnCodeAndValueFromRow(updatePrams, dsStockRow,
                new String[]{"storeloc_code"});
        updatePrams.setNull("storeloc_code");
        bsLogDto.add("bs_lpn_stock").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 插入操作日志
     * @param lpnStockRow
     * @param updateParams
     */
    private void insertLog(DataRow lpnStockRow, DataRow updateParams) {
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        int mgType = bsMtrlRow.getInt("mg_type");
        String docCode = lpnStockRow.getString("lpn");
        // The document code depends on mg_type: 2 uses the material code, 3 uses the lot number,
        // and any other value keeps the LPN.
        if (2 == mgType) {
            docCode = lpnStockRow.getString("mtrl_code");
        }
        if (3 == mgType) {
            docCode = lpnStockRow.getString("lotno");
        }
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        // log_data carries the update row, which holds both the old key values and the cleared
        // location.
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", docCode);
        masterDaoHelper.insertImsLog(logParams);
    }

}
