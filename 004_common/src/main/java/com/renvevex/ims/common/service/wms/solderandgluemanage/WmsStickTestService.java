/*
 * Checks a measured test value on a solder or glue barcode (lpn) and saves the result.
 * checkAllStep runs three checks: it grades the value against the material's vi_l_lim/vi_h_lim
 * range, validates the lpn for its current sp_stat, and validates the organisation. saveByLpn then
 * updates stock, closes a pending rewarm or stir record, inserts a usage row, creates or updates
 * the wms_sr_stats row and writes a log event. Values move between steps in DataRow maps: the log
 * remark reads test_result, which in this class only checkStickTestValue sets, and checkLpn copies
 * its check results back into the caller's params.
 */
package com.renvevex.ims.common.service.wms.solderandgluemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsStickTestService extends BaseService {
    @Autowired
    private WmsSgCommonService wmsSgCommonService;
    @Autowired
    private WmsStirService wmsStirService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsService bsService;

    /**
     * Key of the client confirmation answer; checkLpn treats a missing, null or "n" value as not
     * yet confirmed.
     */
    private static final String CONFIRM_NEXT_FLAG = "confirm_next_flag";

    /**
     * checkLpn parses the barcode before it looks up the stock row; each check throws on failure,
     * so later checks run only when earlier ones pass.
     */
    public void checkAllStep(DataRow params) {
        checkStickTestValue(params);
        checkLpn(params);
        checkImsOrgData(params);
    }

    /**
     * 处理保存数据逻辑
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {

        // Both rows are read again here and not taken from the check step, so the save works on
        // current database data.
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);
        //旧的sp_stat
        int spStat = bsLpnStockRow.getInt("sp_stat");
        //最终的lpn_qty为条码的全部数量
        BigDecimal oldLpnQty = bsLpnStockRow.getNumeric("lpn_qty");
        // insertOrUpdateWmsSrStatsData uses final_lpn_qty in place of the stock row's lpn_qty when
        // it inserts a new stats row.
        params.setNumeric("final_lpn_qty",oldLpnQty);

        // Working keys go into this copy, so bs_lpn_stock, bs_mtrl and the rest are not added to
        // the caller's params.
        DataRow updateParams = DataRowImpl.create();
        updateParams.addAll(params);
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        updateParams.setObject("bs_mtrl", bsMtrlRow);
        updateParams.setObject("user_code", requestHelper.getUser().getUserCode());
        updateParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        // opt_src_type and src_sp_stat are fixed codes passed as given to updateByOrigOpenInStore.
        updateParams.setObject("opt_src_type", 9);

        updateParams.setObject("src_sp_stat", 6);
        // This is the status before the save; insertBsLogData reads it to choose the logged
        // old_sp_stat.
        updateParams.setObject("sp_stat", bsLpnStockRow.getInt("sp_stat"));


        wmsSgCommonService.updateByOrigOpenInStore(updateParams);

        // The stock row is read again after updateByOrigOpenInStore, so updateBsLpnStockData gets
        // the row as it stands after that update.
        bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        wmsSgCommonService.updateBsLpnStockData(updateParams);

        // spStat was captured before any update; state 1 closes a rewarm record and state 3 a stir
        // record, and any other state inserts neither.
        if (1 == spStat) {
            wmsSgCommonService.insertRewarmEndAndLogData(updateParams);
        }
        if (3 == spStat) {
            wmsSgCommonService.insertStirEndAndLogData(updateParams);
        }


        // The stats step reads the wms_sruse row from updateParams, and nothing in this class sets
        // that key, so the stats step runs after this insert.
        wmsSgCommonService.insertWmsSrUseData(updateParams);
        insertOrUpdateWmsSrStatsData(updateParams);
        insertBsLogData(updateParams);
        // Material code, name and description are returned to the caller through params.
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[]{"mtrl_code", "mtrl_name", "mtrl_desc"});
    }

    public void checkImsOrgData(DataRow params) {
        checkHelper.checkData("ims_org", params, 9L);
    }

    public void checkLpn(DataRow params) {
        wmsSgCommonService.analysisLpnQrcode(params);
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);

        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("bs_lpn_stock", bsLpnStockRow);
        checkParams.setObject("bs_mtrl", bsMtrlRow);
        checkParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        // Server time, not client time, is the reference for the elapsed-time checks in
        // checkStirLpn and checkReTurnLpn.
        checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
        //以下为提前校验下限和上限同时为0的情况，需客户端确认
        String mtrlCode = bsMtrlRow.getString("mtrl_code");
        BigDecimal minVal = bsMtrlRow.getNumeric("vi_l_lim");
        BigDecimal maxVal = bsMtrlRow.getNumeric("vi_h_lim");
        // When both limits are zero, every call throws a ClientConfirmException until the client
        // resends with the flag set to anything other than "n", for example "y".
        if (NumberUtils.equal(minVal, BigDecimal.ZERO) && NumberUtils.equal(maxVal, BigDecimal.ZERO)) {
            if (params.notExistsOrIsNull(CONFIRM_NEXT_FLAG) || "n".equals(params.getString(CONFIRM_NEXT_FLAG))) {
                throw new ClientConfirmException(CONFIRM_NEXT_FLAG, messageHelper.getAsFormat("wms.msg.0721", new Object[]{mtrlCode}));
            }
        }
        // "y" makes checkOrigOrOpenLpn run its FIFO date check; this path never skips it.
        checkParams.setString("check_fifo_by_open", "y");
        checkDataForSpStat(checkParams);
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[]{"mtrl_code", "mtrl_name", "mtrl_desc"});
        // Check results such as sp_stat, and sr_date and already_stir_time from the stir check,
        // are copied back to the caller; a key the checks did not set stays unset.
        BsUtils.setColumnCodeAndValueFromRow(params, checkParams, new String[]{"sp_stat", "sr_date", "already_rewarm_time", "already_stir_time", "store_code"});
    }


    /**
     * 根据sp_stat的不同，做不同的校验
     */
    public void checkDataForSpStat(DataRow checkParams) {
        // The branch is chosen only by the stock row's sp_stat: 3, 6, 11, 0 or 5, and 1 each get
        // their own check, and any other value is rejected as not operable.
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        int spStat = bsLpnStockRow.getInt("sp_stat");
        checkParams.setInt("sp_stat", spStat);
        if (3 == spStat) {
            checkStirLpn(checkParams);
        } else if (6 == spStat) {
            checkStickTestLpn(checkParams);
        } else if (11 == spStat) {
            checkReTurnLpn(checkParams);
        }
        //原始或开封状态合并校验
        else if (0 == spStat || 5 == spStat) {
            checkOrigOrOpenLpn(checkParams);
        } else if (1 == spStat) {
            checkReWarmLpn(checkParams);
        } else {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "sp_stat"));
        }
    }

    private void checkReWarmLpn(DataRow checkParams) {
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);
        // A state-1 lpn may be tested only when the material's stir_dpart is zero; otherwise the
        // status error is thrown.
        if (NumberUtils.notEqual(bsMtrlRow.getNumeric("stir_dpart"), BigDecimal.ZERO)) {
            DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "sp_stat"));
        }
        wmsStirService.checkDataForReWamStart(checkParams);
    }

    private void checkOrigOrOpenLpn(DataRow checkParams) {
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);
        // From state 0 or 5, testing is allowed only for materials whose sr_type is 2.
        if (2 != bsMtrlRow.getInt("sr_type")) {
            DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "sp_stat"));
        }
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        wmsSgCommonService.getValidatedOrigLpn(bsLpnStockRow);
        // With check_fifo_by_open "n" the check stops after the original-lpn validation and skips
        // the FIFO date comparison.
        if (BsUtils.checkColumnEquals(checkParams, "check_fifo_by_open", new Object[]{"n"})) {
            return;
        }

        DataTable origDataTable = wmsSgCommonService.getOrigLpnDataTable(bsLpnStockRow);
        // The first row of the original-lpn table supplies both the reference fifo_date and the
        // lpn named in the error message.
        DataRow fisrtRow = origDataTable.get(0);
        Date minFifoDate = fisrtRow.getDate("fifo_date");
        Date thisFifoDate = bsLpnStockRow.getDate("fifo_date");
        // The lpn is rejected when its fifo_date falls after minFifoDate as moved by
        // afterDateByBsp096, so the allowed window depends on that helper's result.
        if (thisFifoDate.after(wmsSgCommonService.afterDateByBsp096(checkParams, minFifoDate))) {
            String errorMessage = messageHelper.getAsFormat("wms.msg.0715", new Object[]{fisrtRow.getString("lpn"), formatHelper.formatDateTime(minFifoDate)});
            throw new BusinessException(errorMessage);
        }
    }

    private void checkReTurnLpn(DataRow checkParams) {
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);
        //当stir_dpart为0时，不需要做等待时间校验
        if (NumberUtils.equal(bsMtrlRow.getNumeric("stir_dpart"), BigDecimal.ZERO)) {
            return;
        }
        //当type为免搅拌物料，则不需要在做等待时间校验
        if (3 == bsMtrlRow.getInt("mtrl_spcl")) {
            return;
        }
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        // sr_date comes from the usage record of type 11 for this lpn and is the start of the
        // elapsed time.
        DataRow wmsSruseRow = wmsSgCommonService.getWmsSrUseRow(bsLpnStockRow, 11);
        BigDecimal mustStirDpart = bsMtrlRow.getNumeric("must_stir_dpart");
        String lpn = bsLpnStockRow.getString("lpn");
        Date currentDate = checkParams.getDate("current_date");
        Date srDate = wmsSruseRow.getDate("sr_date");
        // Minutes are turned into whole seconds and rounded up: 1.25 gives 75, and 1.255 gives
        // 75.3, which rounds to 76.
        long mustStirSecond = NumberUtils.multiply(mustStirDpart, 60, 0, RoundingMode.UP).longValue();
        long returnedTime = DateTimeUtils.betweenSecond(srDate, currentDate);
        // Example: with must_stir_dpart 30 the limit is 1800 s; 1799 s elapsed passes and 1800 s
        // is rejected. A must_stir_dpart of zero or less never rejects.
        if (NumberUtils.greater(mustStirDpart, BigDecimal.ZERO) && returnedTime >= mustStirSecond) {
            String mustStirStr = BsUtils.convertToHourMinutesSecond(mustStirSecond);
            String returnedTimeStr = BsUtils.convertToHourMinutesSecond(returnedTime);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0724", new Object[]{lpn, returnedTimeStr, mustStirStr}));
        }
    }

    private void checkStickTestLpn(DataRow checkParams) {
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);
        String lpn = bsLpnStockRow.getString("lpn");
        //获取粘性测试的记录作为校验
        DataRow wmsSrUseRow = wmsSgCommonService.getWmsSrUseRow(bsLpnStockRow, 6);
        BigDecimal lim = bsMtrlRow.getNumeric("vi_l_lim");
        BigDecimal him = bsMtrlRow.getNumeric("vi_h_lim");
        BigDecimal testValue = wmsSrUseRow.getNumeric("vi_value");
        // A stored test value that is inside the limits blocks a new test from state 6; with
        // limits 100 and 200, a stored 150 is rejected.
        if (BsUtils.bigDecimalIsBetween(testValue, lim, him)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0723", new Object[]{lpn}));
        }
    }

    private void checkStirLpn(DataRow checkParams) {
        //用当前时间和开始搅拌时间计算时分秒，如果不满足则不能操作
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);
        BigDecimal stirDpart = bsMtrlRow.getNumeric("stir_dpart");
        Date currentDate = checkParams.getDate("current_date");
        String lpn = bsLpnStockRow.getString("lpn");
        DataRow wmsSrUseRow = wmsSgCommonService.getWmsSrUseRow(bsLpnStockRow, 3);
        // Example: stir_dpart 2.5 gives 150 s, so 149 s since sr_date is rejected with both
        // durations shown as hours, minutes and seconds.
        long stirDpartSecond = NumberUtils.multiply(stirDpart, 60, 0, RoundingMode.UP).longValue();
        Date srDate = wmsSrUseRow.getDate("sr_date");
        long stiredTime = DateTimeUtils.betweenSecond(srDate, currentDate);
        if (stiredTime < stirDpartSecond) {
            String stiredTimeStr = BsUtils.convertToHourMinutesSecond(stiredTime);
            String stiredDpartStr = BsUtils.convertToHourMinutesSecond(stirDpartSecond);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0722", new Object[]{lpn, stiredTimeStr, stiredDpartStr}));
        }
        //搅拌时长满足时，记录搅拌开始时间和已搅拌时长
        checkParams.setDate("sr_date", srDate);
        checkParams.setString("already_stir_time", BsUtils.convertToHourMinutesSecond(stiredTime));
    }


    private void checkStickTestValue(DataRow params) {
        // The material is looked up from params, not from a stock row, and the value comes
        // straight from the request.
        BigDecimal testValue = params.getNumeric("vi_value");
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(params);
        BigDecimal minVal = bsMtrlRow.getNumeric("vi_l_lim");
        BigDecimal maxVal = bsMtrlRow.getNumeric("vi_h_lim");
        boolean isPass = BsUtils.bigDecimalIsBetween(testValue, minVal, maxVal);
        // is_pass keeps a "y"/"n" flag, and test_result keeps the localized text that the log
        // remark uses.
        String testResult = isPass ? messageHelper.get("wms.msg.0725") : messageHelper.get("wms.msg.0726");
        params.setObject("test_result", testResult);
        params.setObject("is_pass", isPass ? "y" : "n");
    }

    private void insertOrUpdateWmsSrStatsData(DataRow updateParams) {
        DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);
        // A null result means no stats row exists yet for this lpn, and a new row is inserted.
        DataRow oldWmsSrStatsRow = checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);
        DataRow wmsSrUseDataRow = updateParams.getObject("wms_sruse", DataRow.class);
        //已经存在则更新
        if (oldWmsSrStatsRow != null) {
            DataRow updateRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, new String[]{"sruse_id"});
            // The existing row's org_code, lpn_id and sruse_id are set as old values on updateRow
            // for updateTable.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, oldWmsSrStatsRow, new String[]{"org_code", "lpn_id", "sruse_id"});
            // open_sdate is written only when the existing row has the column but it is empty, so
            // an earlier opening time is kept.
            if (oldWmsSrStatsRow.existsAndIsEmpty("open_sdate")) {
                updateRow.setDate("open_sdate", updateParams.getDate("current_date"));
            }

            masterDaoHelper.updateTable("wms_sr_stats", updateRow);
        } else {
            // final_lpn_qty, which saveByLpn sets to the stock row's lpn_qty, is used when
            // present; remain_qty starts equal to it.
            BigDecimal lpnQty = DataRowUtils.getNumericOrDef(updateParams, "final_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            DataRow insertRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, new String[]{"sruse_id"});
            BsUtils.setColumnCodeAndValueFromRow(insertRow, bsLpnStockRow, new String[]{"org_code", "lpn_id","mtrl_code"});
            insertRow.setDate("open_sdate", updateParams.getDate("current_date"));
            insertRow.setObject("lpn_qty", lpnQty);
            insertRow.setObject("remain_qty", lpnQty);
            masterDaoHelper.insertTable("wms_sr_stats", insertRow);
        }
    }

    private void insertBsLogData(DataRow updatePrams) {
        DataRow bsLpnStockRow = updatePrams.getObject("bs_lpn_stock", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00005");
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), bsLpnStockRow, new String[]{"org_code", "lpn_id", "lpn", "mtrl_code"});

        String result = updatePrams.getString("test_result");
        // The remark combines the submitted vi_value with the localized pass or fail text.
        String remark = messageHelper.getAsFormat("wms.msg.0717", new Object[]{updatePrams.getObject("vi_value"), result});
        bsLogDto.getBody().setObject("remark", remark);

        DataRow bsLogDataRow = DataRowImpl.create();
        int spStat = updatePrams.getInt("sp_stat");
        // The logged old status is changed for two states only: 1 is logged as 2 and 3 as 4, so a
        // state-3 save logs 4 to 6; any other status is logged unchanged, and the new status is
        // always 6.
        if (1 == spStat) {
            bsLogDataRow.setInt("old_sp_stat", 2);
        } else if (3 == spStat) {
            bsLogDataRow.setInt("old_sp_stat", 4);
        } else {
            bsLogDataRow.setInt("old_sp_stat", spStat);
        }
        bsLogDataRow.setInt("sp_stat", 6);
        bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
        bsService.insertBsLog(bsLogDto);
    }
}
