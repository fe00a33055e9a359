package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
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

/**
 * 对接方案基础服务
 */
public class BaseWmsMpService extends BaseService {

    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    /**
     * 检查步骤 - 选择下架方式
     * @param params
     */
    public void checkStepSelectMnOutWay(DataRow params) {
        // 检查：该出库方式是否有启用
        switch (params.getString("mn_out_way")) {
            case "tower":
                if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.1")}));
                }

                break;
            case "smart_center_store":
                if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.7")}));
                }

                break;
            case "ctu":
                if (!wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.4")}));
                }

                break;
            case "light_shelf":
                if (!wmsStrategyService.isUsedLightShelfByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2")}));
                }

                break;
            case "induct_shelf":
                // 检查：是否启用介质货架
                if (!wmsStrategyService.isUsedInductShelfByStrategy(params, null)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.6")}));
                }

                break;
            // Both all-on and all-off need light or induct shelf enabled. Either one is enough.
            case "light_on_all":
            case "light_off_all":
                // 检查：是否启用灯光货架or介质货架 => 2个都未启用时，提示
                boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
                boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
                if (!isUseLightShelf && !isUseInductShelf) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
                }

                break;
            default:
                // A null mn_out_way makes the switch throw NullPointerException before this
                // branch. Any other unlisted value ends here.
                throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }


    }

    /**
     * 根据参照单号获取灯光货架颜色使用记录
     * @param params
     * @return
     */
    public DataRow getLightColourUseRecordByRefCode(DataRow params) {
        // ref_code is required before the colour record lookup.
        checkHelper.checkParams(params, new String[] {"ref_code"}, 3L);

        return wmsSwhDevService.getLightColourUseRecordByRefCode(params);
    }

    /**
     * 检查步骤 - 选择灯光货架颜色
     * @param params
     */
    public void checkStepSelectLightColour(DataRow params) {
        // Always resets flashing to "n" before the checks. saveBySelectLightColour later stores
        // whatever is_flash holds.
        params.setString("is_flash", "n");
        // * 强制传人灯光颜色
        checkHelper.checkParams(params, new String[] {"light_colour"}, 3L);

        // 检查
        // CASE 1: 当前单号是否已有使用中灯光颜色
        // - FALSE: 检查所选灯光颜色是否可用
        // - TRUE : 拿单号的灯光颜色跟已选择灯光颜色比较，不一致时提示
        String lightColourCode = params.getString("light_colour");
        params.setString("swh_colour_code", lightColourCode);
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        if (colourUseRow != null) {
            // 同步单据的动态标准，必须保持一致
            if (params.notExistsOrIsEmpty("swh_dmd_code")) {
                params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            }

            // One order keeps one colour. Picking a different colour than the recorded one is
            // rejected with the recorded colour's name.
            if (!colourUseRow.getString("swh_colour_code").equals(lightColourCode)) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(colourUseRow.getString("swh_colour_code"), params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0901", new Object[] {swhColourName}));
            }
        } else {
            // 所选灯光颜色需在可用颜色中
            List<DataRow> list = getLightShelvesColourCanUse(params);
            // Without an existing record, the chosen code must exactly match one of the available
            // colours.
            DataRow colourRow = list.stream().filter(row -> {
                return row.getString("swh_colour_code").equals(lightColourCode);
            }).findAny().orElse(null);
            if (colourRow == null) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(lightColourCode, params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0902", new Object[] {swhColourName}));
            }
        }


    }

    /**
     * 获取灯光货架可用的颜色选项：
     *  * 需排除使用中的灯光颜色
     * @param params
     * @return
     */
    public List<DataRow> getLightShelvesColourCanUse(DataRow params) {
        List<DataRow> result = new ArrayList<>();

        // 灯光货架编号
        String lightShelfCode = "";
        if (params.existsAndNotEmpty("light_shelf_code")) {
            lightShelfCode = params.getString("light_shelf_code");
        }
        // 介质货架编号
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            // When both shelf codes are given, the induct shelf code wins.
            lightShelfCode = params.getString("induct_shelf_code");
        }

        // 检查：*机构 + 参照单号
        checkHelper.checkParams(params, new String[] {"org_code", "ref_code"}, 3L);

        // CASE 1: 当前单号是否已有使用中灯光颜色
        // - FALSE: 无
        // - TRUE : 返回使用中的颜色
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        // If this order already has a colour, only that record is returned, so its own colour
        // stays selectable even though it is in use.
        if (colourUseRow != null) {
            // 同步单据的动态标准，必须保持一致
            if (params.notExistsOrIsEmpty("swh_dmd_code")) {
                params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            }

            result.add(colourUseRow);
            return result;
        }

        // 检查：未指定货架时，可能存在多个动态标准 => 提示选择动态标准选项
        if (StringUtils.isBlank(lightShelfCode)) {
            wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        }

        // CASE 2: 获取使用中的灯光颜色
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("swh_dmd_code", params.getString("swh_dmd_code"));
        DataTable colourUseDataTable = wmsSwhDevService.getAllLightShelvesColourUseRecordList(checkParams);
        DataRow colourUseDataRow = CaseSensitiveDataRowImpl.create();
        // Used as a set of in-use colour codes. Keys are case-sensitive, so codes differing only
        // in case stay distinct.
        colourUseDataTable.stream().forEach(useRecord -> colourUseDataRow.setString(useRecord.getString("swh_colour_code") , "y"));

        // CASE 3: 获取灯光颜色配置
        checkParams.setInt("swh_colour_cls", 0);
        DataTable colourDataTable = wmsSwhDevService.getSwhColourBySwhDmdCode(checkParams);

        // CASE 4: CASE 3 排除 CASE 2
        // 控制逻辑：找不到可用灯光颜色 => 提示
        List<DataRow>  list = colourDataTable.stream().filter(colourRow -> colourUseDataRow.notExistsOrIsNull(colourRow.getString("swh_colour_code"))).collect(Collectors.toList());
        // An empty result means every configured colour of the dynamic standard is in use. This
        // raises wms.msg.1447 with the standard code.
        if (list != null && list.size() != 0) {
            return list;
        }

        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1447", new Object[] {params.getString("swh_dmd_code")}));
    }

    /**
     * 选择灯光颜色保存
     * @param params
     */
    @MasterTransactional
    public void saveBySelectLightColour(DataRow params) {
        // 灯光货架编号
        String lightShelfCode = BaseWmsMpService.getStringOrDefault(params, "light_shelf_code");
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");

        // 检查该参照单号是否已有灯光颜色
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        // Same shelf as the existing record: nothing is inserted. "-": all of the order's records
        // are deleted and one new record is added. Any other shelf: a new record is added and the
        // earlier ones stay.
        if (row != null) {
            // 已使用的货架编号相同 => 返回
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                return;
            }
            // 货架编号为"-"时 => 删除原先使用记录
            if ("-".equals(lightShelfCode)) {
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }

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
     * 介质货架选择灯光颜色保存
     * @param params
     */
    @MasterTransactional
    public void saveByInductShelfSelectLightColour(DataRow params) {
        updateInductShelfQueueByExtLpn(params);

        // 介质货架编号
        String lightShelfCode = BaseWmsMpService.getStringOrDefault(params, "induct_shelf_code");
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");

        // 检查该参照单号是否已有灯光颜色
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        // Same rule as saveBySelectLightColour. The induct queue update above runs first, in the
        // same transaction.
        if (row != null) {
            // 已使用的货架编号相同 => 返回
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                return;
            }
            // 货架编号为"-"时 => 删除原先使用记录
            if ("-".equals(lightShelfCode)) {
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }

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
     * 灯光亮灯 - 灯光货架
     * @param params
     */
    public void lightOnShelfStoerloc(DataRow params) {
        String lightColourCode = params.getString("light_colour");

        baseLightApi(params, lightColourCode);
    }

    /**
     * 通用灯光货架api处理
     * @param params
     * @param lightColourCode
     */
    private void baseLightApi(DataRow params, String lightColourCode) {
        // 灯光颜色
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("light_colour_code", lightColourCode);
        // * 强制传人灯光颜色
        if (StringUtils.isBlank(lightColourCode)) {
            checkHelper.checkParams(params, "light_colour_code", 3L);
        }

        DataTable lockDataTable = new DataTable();
        // 盘点单号暂不支持
        if (isTsCode(params)) {
            throw new BusinessException("TODO-ABC：待完善盘点亮灯方法");
        } else {
            checkParams.setString("ref_code", params.getString("ref_code"));
            if (params.existsAndNotEmpty("light_shelf_code")) {
                checkParams.setString("swh_dev_code", params.getString("light_shelf_code"));
            }
            // 选择发货单后，需取货格指定发货单的数据
            if (params.existsAndNotEmpty("mo_grp")) {
                checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
            }
            lockDataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
            if (lockDataTable.isEmpty()) {
                throw new BusinessException(messageHelper.get("wms.msg.0490"));
            }
        }

        DataRow lightParams = DataRowImpl.create();
        lightParams.setString("org_code", params.getString("org_code"));
        // The whole queue table is passed as the cell list for the shelf API.
        lightParams.setObject("storeloc_codes", lockDataTable);
        lightParams.setObject("swh_colour_code", lightColourCode);

        // 调用货架接口
        wmsSwhDevApiService.lightOnShelfStorelocs(lightParams);
    }

    /**
     * 是否是盘点单号
     * @param params
     * @return
     */
    private boolean isTsCode(DataRow params) {
        // 检查：盘点表是否存在 => 盘点单据
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ts_code", params.getString("ref_code"));
        checkParams.setString("org_code", params.getString("org_code"));

        // A non-null row means ref_code is a stocktake number of this org.
        DataRow tsRow = checkHelper.checkData("wms_ts_hd", checkParams, 0L);
        return tsRow != null;
    }

    /**
     * 检查开始操作 - 全部亮灯
     * @param params
     */
    public void checkStepLightOnAll(DataRow params) {
        // Read before checkLightShelfStrategyAndLockData, which may set is_run_lock_lpn to "y", so
        // this flag reflects what the caller passed, not what that check sets.
        boolean isRunLockLpn = params.notExistsOrIsEmpty("is_run_lock_lpn");

        // 检查：灯光货架or介质货架策略
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);

        // 选择动态标准：当动态标准选项多选时 => 提示
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);

        // With the caller's lock flag unset, an empty queue is allowed. A non-empty queue still
        // needs a type 1 or 4 row.
        if (isRunLockLpn) {
            checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
            return;
        }
        // With the flag set by the caller, an empty queue is an error.
        if (moAllToBeProcessedQueue.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }

        checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
    }

    /**
     * 是否有灯光货架队列或者上架中且允许介质货架
     * @param moAllToBeProcessedQueue
     * @param params
     */
    private void checkHasLockShelfQueue(DataTable moAllToBeProcessedQueue, DataRow params) {
        // 无待处理队列：不需检查
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }

        // anyMatch stops at the first type 1 or 4 row in stream order. Only that row's type and
        // lotno are written into params.
        boolean matchLightData = moAllToBeProcessedQueue.stream().anyMatch(row -> {
            // 1:灯光队列， 4：上架中且允许介质货架
            if (1 != row.getInt("swh_dmd_type") && 4 != row.getInt("swh_dmd_type")) {
                return false;
            }

            params.setInt("swh_dmd_type", row.getInt("swh_dmd_type"));
            params.setString("swh_lotno", row.getString("swh_lotno"));
            return true;
        });
        if (!matchLightData) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }
    }

    /**
     * 检查灭灯开始
     * @param params
     */
    public void checkStepLightOffAll(DataRow params) {
        // 检查：是否启用灯光货架or介质货架 => 2个都未启用时，提示
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        if (!isUseLightShelf && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
        }

        // 选择动态标准（单选）：当动态标准选项多选时 => 提示
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);

        // swh_dmd_type from the caller is kept. Otherwise it is taken from the bs_swh_dmd row
        // matching params.
        if (params.notExists("swh_dmd_type")){
            DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", params, 1L);
            params.setObject("swh_dmd_type", bsSwhDmdRow.getObject("swh_dmd_type"));
        }
    }

    /**
     * 灯光货架灭灯货格
     * @param params
     */
    public void lightOffShelfStoerloc(DataRow params) {
        // 获取已选择动态标准下的灭灯灯光颜色
        DataRow lightOffColourRow = wmsSwhDevService.getLightOffColourCodeBySwhDmdCode(params);

        // The off colour comes from the dynamic standard's configuration, not from the caller.
        baseLightApi(params, lightOffColourRow.getString("swh_colour_code"));
    }

    /**
     * 灭灯保存
     * @param params
     */
    @MasterTransactional
    public void saveByLightOffAll(DataRow params) {
        // 删除该参照单号的灯光使用记录
        wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
    }

    /**
     * 灯光货架，介质货架策略检查，并获取待处理队列
     * @param params
     */
    private DataTable checkLightShelfStrategyAndLockData(DataRow params) {
        // 检查：是否启用灯光货架or介质货架 => 2个都未启用时，提示
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        // At least one of light or induct shelf must be enabled. A given light or induct shelf
        // code also needs its own strategy enabled.
        if (!isUseLightShelf && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
        } else if (params.existsAndNotEmpty("light_shelf_code") && !isUseLightShelf) {
            // 灯光货架单独亮灯，且当前未启用灯光货架
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.2")}));
        } else if (params.existsAndNotEmpty("induct_shelf_code") && !isUseInductShelf) {
            // 介质货架单独操作，且当前未启用介质货架
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[] {messageHelper.get("bsp122.6")}));
        }

        DataRow checkParams = DataRowImpl.create();
        // Only non-blank org_code and ref_code are copied, so a blank one does not filter the
        // queue query.
        BsUtils.copyNotBlankValue(params, checkParams, new String[] {"org_code", "ref_code"});

        // 发货单灯光处理队列
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
        // 参照单号下无待处理时，判断发货组下是否存在待处理
        if (params.existsAndNotEmpty("mo_grp") && moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // 选择发货单
            checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
            moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
            // 发货组下存在待处理：其他发货单操作中
            if (moAllToBeProcessedQueue.isNotEmpty()) {
                // Protected hook; the base version always rejects with wms.msg.1202, but a
                // subclass may override it and let the group's queue be returned.
                checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(params);
            }
        }

        // When the order has no queue and the caller has not set the lock flag, the flag is set to
        // "y" and the empty table is returned for the caller to handle. A later call with the flag
        // already set falls through to the empty-queue exception instead.
        if (moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // 不存在发货单灯光处理队列 => 标记执行LPN上锁
            params.setString("is_run_lock_lpn", "y");
            return moAllToBeProcessedQueue;
        }

        if (moAllToBeProcessedQueue.isEmpty()) {
            // Reaching this line means light or induct shelf is enabled (checked above), so
            // throwSwhDevNoDataException always throws here.
            throwSwhDevNoDataException(params);
        }

        return moAllToBeProcessedQueue;
    }

    /**
     * 发货组下存在其他发货单的待处理队列时的提示
     * @param params
     */
    protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1202", new Object[] {}));
    }

    /**
     * 抛出灯光设备队列空数据异常
     */
    private void throwSwhDevNoDataException(DataRow params) {
        // 统计启用的设备策略数量，按启用情况生成提示语
        int ind = 0;
        boolean isUseTower =  wmsStrategyService.isUsedTowerByStrategy(params, null);
        boolean isUseLightShelf =  wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf =  wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        boolean isUsedSmartCenterStore =  wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null);
        if (isUsedSmartCenterStore) {
            ind++;
        }
        if (isUseTower) {
            ind++;
        }
        if (isUseLightShelf) {
            ind++;
        }
        if (isUseInductShelf) {
            ind++;
        }

        // 多个策略使用
        if (ind > 1) {
            throw new BusinessException(messageHelper.get("wms.msg.0488"));
        }

        // 搬运塔
        if (isUseTower) {
            throw new BusinessException(messageHelper.get("wms.msg.0489"));
        }

        // 智能中心仓
        if (isUsedSmartCenterStore) {
            throw new BusinessException(messageHelper.get("wms.msg.1555"));
        }

        // 灯光货架
        if (isUseLightShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }

        // 介质货架
        if (isUseInductShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.1438"));
        }
    }

    /**
     * 搬运塔数据选中
     * @param params
     */
    @MasterTransactional
    public void saveByTower(DataRow params) {
        updateTowerQueueByExtLpn(params);

        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");


        // WHERE values use old_ names so they do not clash with the SET values. Only rows still in
        // status 0 with op type 2 move to status 1, so a repeat call updates nothing.
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("queue_status", 1);
        updRow.setObject("updated_by",requestHelper.getUser().getUserCode());
        updRow.setObject("updated_date",masterDaoHelper.getServerDateTime());
        updRow.setObject("old_is_del", "n");
        updRow.setObject("old_swh_dev_code", swhDevCode);
        updRow.setObject("old_ref_code", refCode);
        updRow.setObject("old_swh_lotno", queueLotno);
        updRow.setObject("old_swh_op_type", 2);
        updRow.setObject("old_queue_status",0);


        StringBuilder query = new StringBuilder();
        query.append("update wms_swh_queue\n");
        query.append("set queue_status=:queue_status,updated_by=:updated_by,updated_date=:updated_date\n");
        query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
        query.append("and ref_code=:old_ref_code  and swh_lotno=:old_swh_lotno\n");
        query.append("and swh_op_type=:old_swh_op_type\n");
        query.append("and queue_status=:old_queue_status\n");

        masterDaoHelper.update(query.toString(), updRow);

    }

    /**
     * 智能中心仓数据选中
     * @param params
     */
    @MasterTransactional
    public void saveBySamrtCenterStore(DataRow params) {
        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");

        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("swh_dev_code", swhDevCode);
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_lotno", queueLotno);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status",0);

        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_dev_code, storeloc_code, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del and swh_dev_code=:swh_dev_code\n");
        query.append("and ref_code=:ref_code  and swh_lotno=:swh_lotno\n");
        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        // No waiting rows means no smart warehouse call.
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        if (dataTable.isEmpty()) {
            return;
        }

        // 智能仓对接调用
        DataRow apiParams = DataRowImpl.create();
        // org_code is copied only when not blank.
        BsUtils.copyNotBlankValue(params, apiParams, new String[] {"org_code"});
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.batchTakeOutForSmartWarehouse(apiParams);
    }
}
