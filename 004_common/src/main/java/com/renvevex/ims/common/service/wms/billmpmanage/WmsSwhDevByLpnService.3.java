package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {

    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected BsRcService bsRcService;
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;

    /**
     * 取消感应货架队列中已取走的货位
     * @param params
     */
    public void cancelTakeOutForInductShelf(DataRow params) {
        //step 1 按运营单据号取出队列中的货位
        String refCode = params.getString("ref_code");
        // The queue filter is non-deleted rows of the ref code with swh_op_type 2 and queue_status
        // 2.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status", 2);
        //按【运营单据号、操作类型、队列状态】过滤队列
        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del \n");
        query.append("and ref_code=:ref_code \n");
        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        // With no matching queue rows, the device API is never called.
        if(dataTable.isEmpty()) {
            return;
        }

        //step 2 调用感应货架接口批量取消取走
        DataRow apiParams = DataRowImpl.create();
        // Only org_code is copied, and only when it is non-blank.
        BsUtils.copyNotBlankValue(params, apiParams, new String[]{"org_code"});
        // The whole result table, all six selected columns, is passed as storeloc_codes.
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.cancelTakeOutForInductShelf(apiParams);
    }

    /**
     * 回写感应货架队列的箱识别码
     * @param params
     */
    @MasterTransactional
    public void updateInductShelfQueueByExtLpn(DataRow params) {
        // The three public wrappers differ only in the key the device code is read from.
        updateSwhDevQueueByExtLpn(params, "induct_shelf_code");
    }

    /**
     * 回写料塔队列的箱识别码
     * @param params
     */
    @MasterTransactional
    public void updateTowerQueueByExtLpn(DataRow params) {
        updateSwhDevQueueByExtLpn(params, "tower_code");
    }

    @MasterTransactional
    public void updateSmartCenterStoreQueueByExtLpn(DataRow params) {
        updateSwhDevQueueByExtLpn(params, "smart_center_store_code");
    }

    /**
     * 回写智能设备队列的箱识别码
     * @param params
     * <br>包含字段：
     * ext_lpn 箱识别码
     * swh_lotno 批次
     * ref_code 业务单据号(码)编号
     * @param swhDevCodeKey 智能设备编码所在的字段名
     */
    private void updateSwhDevQueueByExtLpn(DataRow params, String swhDevCodeKey) {
        // ext_lpn only has to exist and may be empty, while the device code and lot must be
        // non-empty. If these don't hold, nothing is updated and no error is raised.
        if (params.exists("ext_lpn") && params.existsAndNotEmpty(swhDevCodeKey) && params.existsAndNotEmpty("swh_lotno")) {
            String queueLotno = params.getString("swh_lotno");
            String swhDevCode = params.getString(swhDevCodeKey);
            String refCode = params.getString("ref_code");
            //step1 回写扫描的箱识别码
            DataRow updRow = DataRowImpl.create();
            updRow.setString("ext_lpn", params.getString("ext_lpn"));
            updRow.setObject("updated_by", requestHelper.getUser().getUserCode());
            updRow.setObject("updated_date", masterDaoHelper.getServerDateTime());
            // The "old_" prefix keeps the where-clause binds apart from the set-clause binds in
            // one params row.
            updRow.setObject("old_is_del", "n");
            updRow.setObject("old_swh_dev_code", swhDevCode);
            updRow.setObject("old_ref_code", refCode);
            updRow.setObject("old_swh_lotno", queueLotno);
            updRow.setObject("old_swh_op_type", 2);
            updRow.setObject("old_queue_status", 1);
            StringBuilder query = new StringBuilder();
            query.append("update wms_swh_queue\n");
            // An ext_lpn present but empty clears the column to null instead of binding an empty
            // value. A missing ext_lpn never reaches here, because of the guard above.
            if (params.existsAndIsEmpty("ext_lpn")) {
                //箱码为空时清空
                query.append("set ext_lpn=null\n");
            } else {
                query.append("set ext_lpn=:ext_lpn\n");
            }
            query.append(",updated_by=:updated_by,updated_date=:updated_date\n");
            query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
            query.append("and ref_code=:old_ref_code and swh_lotno=:old_swh_lotno\n");
            query.append("and swh_op_type=:old_swh_op_type\n");
            // Every non-deleted queue row with this device, ref code, lot and op type 2 is
            // updated, not just one row.
            query.append("and queue_status in (0,1,2)\n");
            masterDaoHelper.update(query.toString(), updRow);
        }
    }

    /**
     * 根据单据号获取已被锁定的智能设备信息
     */
    public DataRow getTowerAndLightLockInfo(DataRow params) {
        return wmsSwhDevService.getLockSwhDevCodeByRefCode(params);
    }

    /**
     * 获取操作货架可以使用的灯光颜色
     * @param params
     * <br>包含字段信息：
     * ref_code     业务单据号
     * org_code     公司编码
     * light_shelf_code 指定的货架编码，指定时不校验需求代码唯一
     * induct_shelf_code 指定的感应货架编码，指定时不校验需求代码唯一
     */
    public List<DataRow> getLightShelvesColourCanUse(DataRow params) {
        List<DataRow> result = new ArrayList<>();
        String lightShelfCode = "";
        if (params.existsAndNotEmpty("light_shelf_code")) {
            lightShelfCode = params.getString("light_shelf_code");
        }
        // When both keys are given, induct_shelf_code wins over light_shelf_code.
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            lightShelfCode = params.getString("induct_shelf_code");
        }
        //step 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ref_code"}, 3L);
        //step 判断是否已经调度过货架，进行灯光亮起
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        if (colourUseRow != null) {
            params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            result.add(colourUseRow);
            return result;
        }
        //step 检查是否只有一个灯光需求代码
        if (StringUtils.isBlank(lightShelfCode)) {
            wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        }

        //step 查找已经使用的灯光颜色，然后从该需求代码包含的颜色表中过滤
        //1.找到已使用的灯光
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("swh_dmd_code", params.getString("swh_dmd_code"));
        DataTable colourUseDataTable = wmsSwhDevService.getAllLightShelvesColourUseRecordList(checkParams);
        //转换成大小写敏感dataRow
        DataRow colourUseDataRow = CaseSensitiveDataRowImpl.create();
        colourUseDataTable.stream().forEach(row -> colourUseDataRow.setString(row.getString("swh_colour_code"), "y"));

        //2.过滤出未使用的颜色
        checkParams.setInt("swh_colour_cls", 0);
        DataTable colourDataTable = wmsSwhDevService.getSwhColourBySwhDmdCode(checkParams);
        List<DataRow> list = colourDataTable.stream().
                filter(row -> colourUseDataRow.notExistsOrIsNull(row.getString("swh_colour_code")))
                .collect(Collectors.toList());
        // Every colour of the demand code is already in use, so the error names the demand code.
        if (list == null || list.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1447", new Object[]{params.getString("swh_dmd_code")}));
        }
        return list;
    }

    /**
     * 根据运营单据号查询已点亮的货架使用的灯光颜色
     * @参数 params 参数对象
     * <br>包含字段信息：
     * ref_code     业务单据号
     * org_code     公司编码
     * @return 灯光颜色使用记录
     */
    public DataRow getLightColourUseRecordByRefCode(DataRow params) {
        // Only ref_code is required here.
        checkHelper.checkParams(params, new String[]{"ref_code"}, 3L);
        return wmsSwhDevService.getLightColourUseRecordByRefCode(params);
    }

    /**
     * 步骤操作-选中灯光颜色的校验逻辑
     *
     * @param params 参数对象
     *               <br>包含字段信息：
     *               light_colour 灯光颜色编码
     *               ref_code     业务单据号
     *               org_code     公司编码
     */
    public void checkStepSelectLightColour(DataRow params) {
        //step 默认不闪烁
        params.setString("is_flash", "n");
        //step 检查必填字段
        checkHelper.checkParams(params, new String[]{"light_colour"}, 3L);
        String lightColourCode = params.getString("light_colour");
        // The chosen colour is also placed under swh_colour_code for the lookups that follow.
        params.setString("swh_colour_code", lightColourCode);
        //step 校验是否已经使用过灯光颜色
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        if (colourUseRow != null) {
            //step 补齐记录的需求代码
            if (params.notExistsOrIsEmpty("swh_dmd_code")) {
                params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            }
            //step 判断使用的灯光颜色是否和指定颜色相同
            if (!colourUseRow.getString("swh_colour_code").equals(lightColourCode)) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(colourUseRow.getString("swh_colour_code"), params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0901", new Object[]{swhColourName}));
            }
        } else {
            //step 如果没有灯光使用记录，校验指定的灯光是否可用
            List<DataRow> list = getLightShelvesColourCanUse(params);
            DataRow colourRow = list.stream().filter(row -> row.getString("swh_colour_code").equals(lightColourCode)).findAny().orElse(null);
            if (colourRow == null) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(lightColourCode, params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0902", new Object[]{swhColourName}));
            }
        }
    }

    /**
     * 步骤操作-点亮指定货架保存数据
     * @参数 params 参数对象
     * <br>包含字段信息：
     * is_flash 是否闪烁    y 闪烁，n 不闪烁
     * light_colour 灯光颜色编码
     * ref_code     业务单据号
     * org_code     公司编码
     * light_shelf_code     智能设备编码
     */
    @MasterTransactional
    public void saveBySelectLightColour(DataRow params) {
        //获取用户提交的货架编码和灯的颜色
        String lightShelfCode = getStringOrDefault(params, "light_shelf_code");
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");
        //step 校验逻辑【需要区分货架、操作button、是否有重复点亮灯光】
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        // A record for the same shelf makes a repeat submit a no-op, so no duplicate row is
        // inserted.
        if (row != null) {
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                //相同货架不处理
                return;
            }
            // "-" deletes every colour-use record of the ref code, then still falls through and
            // inserts a new record whose device code is "-". With no existing record, "-" is
            // inserted without any delete.
            if ("-".equals(lightShelfCode)) {
                //货架编码为“-”时清除该单据的灯光使用记录
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }
        //step 入库逻辑
        DataRow addRow = DataRowImpl.create();
        // Each insert gets a fresh id, so rows are never overwritten here.
        addRow.setString("swh_colour_use_id", uuidHelper.next());
        addRow.setString("swh_dev_code", lightShelfCode);
        addRow.setString("swh_colour_code", lightColourCode);
        addRow.setString("swh_dmd_code", swhDmdCode);
        addRow.setString("is_flash", isFlash);
        addRow.setString("ref_code", params.getString("ref_code"));
        masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
    }

    /**
     * 步骤操作-点亮指定感应货架保存数据，并回写感应货架队列的箱识别码
     */
    @MasterTransactional
    public void saveByInductShelfSelectLightColour(DataRow params) {
        //回写感应货架队列的箱识别码
        updateInductShelfQueueByExtLpn(params);

        //获取用户提交的货架编码和灯的颜色
        String lightShelfCode = getStringOrDefault(params, "induct_shelf_code");
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");
        //step 校验逻辑【需要区分货架、操作button、是否有重复点亮灯光】
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        if (row != null) {
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                //相同货架不处理
                return;
            }
            if ("-".equals(lightShelfCode)) {
                //货架编码为“-”时清除该单据的灯光使用记录
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }
        //step 入库逻辑
        DataRow addRow = DataRowImpl.create();
        addRow.setString("swh_colour_use_id", uuidHelper.next());
        addRow.setString("swh_dev_code", lightShelfCode);
        addRow.setString("swh_colour_code", lightColourCode);
        addRow.setString("swh_dmd_code", swhDmdCode);
        addRow.setString("is_flash", isFlash);
        addRow.setString("ref_code", params.getString("ref_code"));
        masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
    }

    /**
     * 步骤操作-点亮对应货位灯光 单个
     */
    public void lightOnShelfStoerloc(DataRow params) {
        baseLightApi(params, params.getString("light_colour"));
    }

    private void baseLightApi(DataRow params, String lightColourCode) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("light_colour_code", lightColourCode);
        // The required-field check only runs when no colour was passed in, and it checks
        // light_colour_code on the caller's params.
        if (StringUtils.isBlank(lightColourCode)) {
            checkHelper.checkParams(params, "light_colour_code", 3L);
        }

        DataTable lockDataTable = new DataTable();
        // A ref code found as a ts_code in wms_ts_hd for the org is rejected before any queue
        // lookup.
        if (isTsCode(params)) {
            //盘点单暂不支持点灯
            throw new BusinessException("TODO-ZKQ\uff1a\u5f85\u5b8c\u5584\u76d8\u70b9\u4eae\u706f\u65b9\u6cd5");
        }

        //step 获取单据的货架队列数据
        checkParams.setString("ref_code", params.getString("ref_code"));
        // Without a shelf code, the queue lookup covers every shelf of the ref code.
        if (params.existsAndNotEmpty("light_shelf_code")) {
            checkParams.setString("swh_dev_code", params.getString("light_shelf_code"));
        }
        lockDataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
        // An empty queue ends the call quietly and no API call is made.
        if (lockDataTable.isEmpty()) {
            return;
        }
        //step 调api驱动灯光亮
        DataRow lightParams = DataRowImpl.create();
        lightParams.setString("org_code", params.getString("org_code"));
        lightParams.setObject("storeloc_codes", lockDataTable);
        lightParams.setObject("swh_colour_code", lightColourCode);
        wmsSwhDevApiService.lightOnShelfStorelocs(lightParams);
    }

    private boolean isTsCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ts_code", params.getString("ref_code"));
        checkParams.setString("org_code", params.getString("org_code"));
        // Flag 0L is used here. A non-null row is what marks the ref code as a ts code.
        DataRow row = checkHelper.checkData("wms_ts_hd", checkParams, 0L);
        if (row != null) {
            return true;
        }
        return false;
    }

    /**
     * 步骤操作-点亮多个货位 校验
     */
    public void checkStepLightOnAll(DataRow params) {
        boolean isRunLockLpn = params.notExistsOrIsEmpty("is_run_lock_lpn");
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        //step 检查是否只有一个灯光需求代码
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        // Without the flag, an empty queue passes. With the flag, an empty queue fails with 0490.
        // In both cases a non-empty queue must hold a row of demand type 1 or 4.
        if (isRunLockLpn) {
            //step 未传is_run_lock_lpn时，仅在有队列时校验
            checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
        } else {
            if (moAllToBeProcessedQueue.isEmpty()) {
                //没有待点灯的队列记录
                throw new BusinessException(messageHelper.get("wms.msg.0490"));
            }
            //step 校验队列中是否有可点灯的需求类型
            checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
        }

    }

    /**
     * 校验待处理队列中存在需求类型为1或4的记录，并回写需求类型和批次
     * @param moAllToBeProcessedQueue
     * @param params
     */
    private void checkHasLockShelfQueue(DataTable moAllToBeProcessedQueue, DataRow params) {
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        // anyMatch stops at the first hit, so params gets swh_dmd_type and swh_lotno from the
        // first row in table order whose demand type is 1 or 4. The predicate writes into params
        // as a side effect.
        boolean matchLightData = moAllToBeProcessedQueue.stream().anyMatch(row -> {
            //step 存在匹配记录时回写需求类型和批次
            if (1 == row.getInt("swh_dmd_type") ||
                    4 == row.getInt("swh_dmd_type")) {
                params.setInt("swh_dmd_type", row.getInt("swh_dmd_type"));
                params.setString("swh_lotno", row.getString("swh_lotno"));
                return true;
            } else {
                return false;
            }
        });
        if (!matchLightData) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }
    }

    /**
     * 步骤操作-关闭所有灯光 校验
     */
    public void checkStepLightOffAll(DataRow params) {
        //判断是否使用了灯光货架或者感应货架
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        // Fails only when neither light shelves nor induct shelves are enabled. One of them is
        // enough to pass.
        if (!isUseLightShelf && !isUseInductShelf) {
            //没启用则提示：当前策略未启用XXX
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign")
                            + messageHelper.get("bsp122.6")}));
        }
        //step 检查是否只有一个灯光需求代码
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        //未传需求类型时从需求代码表获取
        if (params.notExists("swh_dmd_type")) {
            // Only runs when swh_dmd_type is absent. A present but empty value is kept as it is.
            DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", params, 1L);
            params.setObject("swh_dmd_type", bsSwhDmdRow.getObject("swh_dmd_type"));
        }
    }


    /**
     * 步骤操作 关闭所有货位的灯光
     */
    public void lightOffShelfStoerloc(DataRow params) {
        //step 获取关灯的灯光颜色代码
        DataRow lightOffColourRow = wmsSwhDevService.getLightOffColourCodeBySwhDmdCode(params);

        //step 调api以关灯颜色驱动灯光
        baseLightApi(params, lightOffColourRow.getString("swh_colour_code"));
    }

    @MasterTransactional
    public void saveByLightOffAll(DataRow params) {
        //删除使用灯光的记录
        wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
    }

    protected void analysisLpnQrcode(DataRow params) {
        //step lpn
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        //已传入扫描码和扫描类型时不再处理
        if (params.existsAndNotEmpty("scan_lpn") && params.existsAndNotEmpty("scan_lpn_type")) {
            return;
        }
        //step 默认扫描类型为1，包装码时改为2并校验包装码
        params.setInt("scan_lpn_type", 1);
        params.setString("scan_lpn", lpn);
        // A pack lpn switches the scan type to 2 and must pass the pack check for the org.
        if (bsLpnCommonService.isPackLpn(lpn)) {
            params.setInt("scan_lpn_type", 2);
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        }
    }

    /**
     * 校验库存所在仓库是否属于单据的管理仓
     */
    protected void checkIsInMnStore(DataRow params, DataRow lpnStockRow) {
        //step 校验lpn所在仓库
        DataRow checkParams = DataRowImpl.create();
        // Only non-blank values are copied, so a blank org, management or store code stays unset
        // for the checks below.
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mn_code"});
        BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[]{"store_code"});
        BsUtils.setColumnCodeAndValueFromRow(lpnStockRow, params, new String[]{"scan_lpn", "scan_lpn_type"});
        long checkType = 65545L;
        checkHelper.checkData("bs_store", checkParams, checkType);

        //step 单据类型为5且出入库类型为2时，校验入库仓且入库仓不能与库存仓库相同
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{5}) && params.getInt("pmn_io_type") == 2) {
            checkParams.setString("inc_store_code", params.getString("inc_store_code"));
            checkHelper.checkData("bs_store", checkParams, checkType | 0x2000000L);
            if (StringUtils.equals(params.getString("inc_store_code"), lpnStockRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0789", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                        , getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("store_code")}));
            }
        }
        // This return has to stay after the type-5 inbound check above. A type 5 with pmn_io_type
        // 2 still gets its inc_store_code checked, and only the management-store check is skipped.
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{3, 4, 5})) {
            //单据类型3、4、5不校验管理仓
            return;
        }
        //step 校验仓库属于管理仓
        String sql = "select 1 from bs_mn_store where org_code =:org_code and bs_mn_store.mn_code =:mn_code and store_code=:store_code";
        // Passing means a bs_mn_store row links this org, management code and stock store.
        if (masterDaoHelper.hasData(sql, checkParams)) {
            return;
        }
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0905", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                getLpnOrMtrlOrLotno(lpnStockRow)}));
    }

    /**
     * A restriction code found for the material, lpn id, customer, product, management code or mo
     * rejects the stock with 0287. Blank inputs are sent as blank strings.
     */
    protected void checkRcDataByMtrl(DataRow params, DataRow lpnStockRow) {
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
        rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
        rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
        rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
        rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
        rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
        DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
        if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                    getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")}
            ));
        }
    }

    /**
     * Same as checkRcDataByMtrl, but the lpn itself is also passed to the lookup.
     */
    protected void checkNotRcData(DataRow params, DataRow lpnStockRow) {
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
        rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
        rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
        rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
        rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
        rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
        rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
        DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
        if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                    getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")}
            ));
        }
    }

}
