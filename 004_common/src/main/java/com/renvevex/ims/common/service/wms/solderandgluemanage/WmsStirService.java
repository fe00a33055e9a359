/*
 * Checks, suggests and records the rewarming of solder and glue LPNs. getBsLpnStockData joins LPNs
 * that are already rewarming with unrewarmed stock that is eligible. getStirLpnStockData then
 * drops the rewarming rows that have not yet reached the material's minimum time. getStirMtrlDt,
 * getBlindRecRow and getRecStirOne order that result to suggest which LPN to take next.
 * checkStirDataByLpn and checkDataForReWamStart reject a scanned LPN whose state, timing or
 * first-in-first-out order does not fit, and saveByLpn writes the LPN, rewarm-use, statistics and
 * log rows, mostly through WmsSgCommonService.
 */
package com.renvevex.ims.common.service.wms.solderandgluemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStirService extends BaseService {

    @Autowired
    private WmsSgCommonService wmsSgCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsService bsService;

    /**
     * Key under which getStirMtrlDt returns its candidate table, and under which getBlindRecRow
     * expects the caller to pass that table back.
     */
    private static final String WMS_STIR_MTRL_TABLE = "wms_stir_mtrl_table";

    @MasterTransactional
    public void saveByLpn(DataRow params) {
        //验证LPN
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        // Read before any update. The rewarm-end branch below uses this original status, and the
        // original quantity becomes final_lpn_qty, which a new wms_sr_stats row takes as its
        // lpn_qty and remain_qty.
        int spStat = bsLpnStockRow.getInt("sp_stat");
        BigDecimal oldLpnQty = bsLpnStockRow.getNumeric("lpn_qty");

        //获取物料业务数据
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);

        //开启回温LPN
        params.setNumeric("final_lpn_qty", oldLpnQty);
        // One parameter row is shared by every write step below, and later steps read entries put
        // there by earlier ones, so the call order matters.
        DataRow updateParams = DataRowImpl.create();
        updateParams.addAll(params);
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        updateParams.setObject("bs_mtrl", bsMtrlRow);
        updateParams.setObject("user_code", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("current_date", this.masterDaoHelper.getServerDateTime());
        // src_sp_stat 3 matches the sp_stat 3 that insertBsLogData records as the new status.
        updateParams.setObject("opt_src_type", 8);
        updateParams.setObject("src_sp_stat", 3);
        wmsSgCommonService.updateByOrigOpenInStore(updateParams);

        //重新获取lpn数据,获取已经更新后的数据
        bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        // The stock row is read again after updateByOrigOpenInStore. It replaces the stale copy so
        // that updateBsLpnStockData, the statistics step and the log step see the written values.
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        wmsSgCommonService.updateBsLpnStockData(updateParams);

        //回温中的LPN：插回温结束数据、日志数据
        if (1 == spStat) {
            // spStat holds the value from before the update, so this branch follows the LPN's
            // state at scan time.
            wmsSgCommonService.insertRewarmEndAndLogData(updateParams);
        }

        //插回温使用记录
        wmsSgCommonService.insertWmsSrUseData(updateParams);

        //插入或更新回温统计数据
        insertOrUpdateWmsSrStatsData(updateParams);

        //插日志数据
        insertBsLogData(updateParams);

        //带出数据
        BsUtils.setColumnCodeAndValueFromRow(params, bsLpnStockRow, "mtrl_code", "store_code");
        // mtrl_code and store_code come from the re-read stock row and are copied back into the
        // caller's params together with the material name and description.
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, "mtrl_name", "mtrl_desc");
    }

    /**
     * Keeps every candidate row that is already rewarming, plus enough unrewarmed rows to make at
     * most three kept rows per material, preferring the earliest fifo_date. The kept rows then
     * replace the table's contents, sorted.
     */
    public DataRow getStirMtrlDt(DataRow params) {
        //获取所有可建议回温数据
        DataTable stirLpnStockData = getStirLpnStockData(params);

        //获取每个物料的不超3个要回温的LPN
        List<DataRowImpl> rightList = new ArrayList<>(16);
        stirLpnStockData.forEach(row -> {
            // Rewarming rows are kept without limit, but they still count toward a material's
            // total of three in the check below.
            if (row.existsAndNotEmpty("sr_date")) {
                rightList.add(row);
            } else {
                String mtrlCode = row.getString("mtrl_code");
                // Counts all kept rows of this material, rewarming ones included, so a material
                // with three rewarming LPNs gets no unrewarmed candidate unless it displaces one.
                List<DataRow> existList = rightList.stream().filter(existRow -> mtrlCode.equals(existRow.getString("mtrl_code")))
                        .collect(Collectors.toList());
                if (existList.size() < 3) {
                    rightList.add(row);
                } else {
                    // existList has at least three rows here, so get() has a value. A rewarming
                    // row's fifo_date is its sr_date, so the displaced row may be a rewarming one.
                    DataRow maxRow = existList.stream()
                            .max(Comparator.comparing(existRow -> existRow.getDate("fifo_date"))).get();
                    Date thisFifoDate = row.getDate("fifo_date");
                    Date maxDate = maxRow.getDate("fifo_date");
                    // Example: kept fifo dates are Jan 1, Jan 3 and Jan 5, and this row's date is
                    // Jan 2. The Jan 5 row is removed and this row is added, while a row dated Jan
                    // 6 would be dropped.
                    if (DateTimeUtils.greater(maxDate, thisFifoDate)) {
                        rightList.removeIf(existRow -> existRow.equals(maxRow));
                        rightList.add(row);
                    }
                }
            }
        });

        //排序：按已回温时间和物料倒序排序
        List<DataRowImpl> sortList = rightList.stream().sorted(Comparator.comparing(row ->
                BsUtils.getKey(row, "already_rewarm_time", "mtrl_code"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // The sorted rows, in descending order of the key BsUtils.getKey builds from
        // already_rewarm_time and mtrl_code, go back into the same table, so its columns stay as
        // queried.
        stirLpnStockData.clearRows();
        stirLpnStockData.addRows(sortList);

        DataRow result = DataRowImpl.create();
        result.setObject(WMS_STIR_MTRL_TABLE, stirLpnStockData);
        return result;
    }

    /**
     * Searches the caller's table circularly from the first row of the selected material,
     * returning the first row for which getRecStirOne finds a same-store suggestion, or an empty
     * row.
     */
    public DataRow getBlindRecRow(DataRow recParams) {
        DataRow recRow = DataRowImpl.create();
        // No selected material or an empty table gives an empty row, not an exception.
        if (!recParams.exists("mtrl_code") || !recParams.existsAndNotEmpty(WMS_STIR_MTRL_TABLE)) {
            return recRow;
        }

        DataTable mtrlTable = recParams.getObject(WMS_STIR_MTRL_TABLE, DataTable.class);
        String selMtrlCode = recParams.getString("mtrl_code");
        boolean exist = false;
        for (DataRowImpl row : mtrlTable.getRows()) {
            if (StringUtils.equals(selMtrlCode, row.getString("mtrl_code"))) {
                exist = true;
            }
            // Once the first matching row is met, exist stays true, so every later row is tried
            // whatever its material. Example: rows A, B, C with B selected try B, then C.
            if (!exist) {
                continue;
            }

            // getRecStirOne re-queries by this row's org_code and mtrl_code, so the suggestion
            // reflects current data rather than the table's snapshot.
            recRow = getRecStirOne(row);
            if (!recRow.isEmpty()) {
                break;
            }
        }

        // Second pass wraps round to the rows before the first match (A in the example). If the
        // selected material is absent, the first pass tried nothing and this pass tries every row.
        if (recRow.isEmpty()) {
            for (DataRowImpl row : mtrlTable.getRows()) {
                if (StringUtils.equals(selMtrlCode, row.getString("mtrl_code"))) {
                    break;
                }
                recRow = getRecStirOne(row);
                if (!recRow.isEmpty()) {
                    break;
                }
            }
        }

        return recRow;
    }

    /**
     * 获取同仓库中建议优先回温的一条LPN数据
     * @param params 带仓库和物料的参数
     * @return 返回符合条件的一条回温数据，未找到时为空
     */
    private DataRow getRecStirOne(DataRow params) {
        // Only org_code and mtrl_code from params reach the query. store_code and sr_date of
        // params are used below to filter and to choose the sort key.
        DataTable stirDataTable = getStirLpnStockData(params);

        String thisStoreCode = params.getString("store_code");
        List<DataRowImpl> thisStoreLit = stirDataTable.stream().filter(row ->
                StringUtils.equals(thisStoreCode, row.getString("store_code")))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(thisStoreLit)) {
            // A rewarming source row sorts by sr_date, so unrewarmed rows, whose sr_date is null,
            // go last. Otherwise fifo_date is used, which for rewarming rows equals their sr_date.
            String comparKey = params.existsAndNotEmpty("sr_date") ? "sr_date" : "fifo_date";
            List<DataRowImpl> sortList = thisStoreLit.stream()
                    .sorted(Comparator.comparing(row -> row.getDate(comparKey), Comparator.nullsLast(Date::compareTo)))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(sortList)) {
                return sortList.get(0);
            }
        }
        // No row in the same store gives an empty row, which callers test with isEmpty.
        return DataRowImpl.create();
    }

    public void checkImsOrgData(DataRow params) {
        this.checkHelper.checkData("ims_org", params, 9L);
    }

    //LPN扫描后检查
    public void checkStirDataByLpn(DataRow params) {
        //校验LPN对应数据
        wmsSgCommonService.analysisLpnQrcode(params);
        // analysisLpnQrcode runs on params before the LPN lookup, which reads the same params.
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("bs_mtrl", bsMtrlRow);
        checkParams.setObject("bs_lpn_stock", bsLpnStockRow);
        String mtrlCode = bsMtrlRow.getString("mtrl_code");
        int spStat = bsLpnStockRow.getInt("sp_stat");

        //检查是否可操作批量回温
        if (NumberUtils.lessEqual(bsMtrlRow.getNumeric("stir_dpart"), BigDecimal.ZERO)) {
            // Rejects materials with stir_dpart of zero or less, matching the stir_dpart > 0
            // filter in getBsLpnStockData.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0710", mtrlCode));
        }

        //检查回温LPN状态
        if (2 == bsMtrlRow.getInt("sr_type")) {
            // Materials with sr_type 2 accept LPNs in status 0, 11, 6 or 5. Other materials accept
            // only 1 or 11.
            this.checkHelper.checkStat(bsLpnStockRow, "lpn", "sp_stat", new int[]{0, 11, 6, 5});
        } else {
            this.checkHelper.checkStat(bsLpnStockRow, "lpn", "sp_stat", new int[]{1, 11});
        }

        //检测受温条码是否存在回温数据
        if (1 == spStat) {
            //------------------已回温LPN时---------------------
            checkDataForReWamStart(checkParams);
        } else {
            //-----------------未回温LPN时------------------
            DataRow wmsSrStatsRow = this.checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);
            // Passed on to checkOpenedTime through checkParams, together with the material and
            // stock rows.
            checkParams.setObject("wms_sr_stats", wmsSrStatsRow);
            wmsSgCommonService.checkOpenedTime(checkParams);
            // Statuses 11 and 6 end here, so the first-in-first-out check below applies only to
            // statuses 0 and 5.
            if (11 == spStat || 
                    6 == spStat) {
                return;
            }

            wmsSgCommonService.getValidatedOrigLpn(bsLpnStockRow);
            // This stock row normally has no sr_date, so the suggestion is the same-store
            // candidate with the earliest fifo_date.
            DataRow recRow = getRecStirOne(bsLpnStockRow);
            if (!recRow.isEmpty()) {
                Date miniDate = recRow.getDate("fifo_date");
                Date thisDate = bsLpnStockRow.getDate("fifo_date");
                // The suggested date is moved by afterDateByBsp096, and only an LPN whose
                // fifo_date is greater than that moved date is rejected.
                Date afterCheckDate = wmsSgCommonService.afterDateByBsp096(checkParams, miniDate);

                if (DateTimeUtils.greater(thisDate, afterCheckDate)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0715",
                            recRow.getString("lpn"), formatHelper.formatDateTime(miniDate)));
                }
            }
        }

    }

    //回温开始时验证方法
    public void checkDataForReWamStart(DataRow checkParams) {
        // For an LPN already rewarming, checks minimum and maximum rewarm time, then checks that
        // no LPN in the same store started rewarming before it. It stores sr_date and
        // already_rewarm_time in checkParams as a side effect.
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);
        DataRow wmsSrUseRow = wmsSgCommonService.getWmsSrUseRow(bsLpnStockRow, 1);
        String lpn = bsLpnStockRow.getString("lpn");
        BigDecimal tempDpart = bsMtrlRow.getNumeric("temp_dpart");
        BigDecimal tempOverDpart = bsMtrlRow.getNumeric("temp_over_dpart");

        //检测解冻是否满足最短解冻时间
        Date startRewarmTime = wmsSrUseRow.getDate("sr_date");
        long rewarmTime = DateTimeUtils.betweenSecond(startRewarmTime, masterDaoHelper.getServerDateTime());
        // temp_dpart is taken as hours and rounded up to whole seconds. Example: 1.5 gives 5400.
        long tempDpartSecond = NumberUtils.multiply(tempDpart, 3600, 0, RoundingMode.UP).longValue();
        if (rewarmTime < tempDpartSecond) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0712", lpn,
                    BsUtils.convertToHourMinutesSecond(rewarmTime),
                    BsUtils.convertToHourMinutesSecond(tempDpartSecond)));
        }
        checkParams.setObject("sr_date", startRewarmTime);
        // Setting sr_date on the stock row makes getRecStirOne below sort by sr_date and compare
        // rewarm start times.
        bsLpnStockRow.setObject("sr_date", startRewarmTime);
        checkParams.setObject("already_rewarm_time", BsUtils.convertToHourMinutesSecond(rewarmTime));

        //检测回温是否超过最长解冻时间
        if (NumberUtils.greater(tempOverDpart, BigDecimal.ZERO)) {
            //转换秒
            long tempOverDpartSecond = NumberUtils.multiply(tempOverDpart, 60, 0, RoundingMode.UP).longValue();
            //超出时间
            long rewarmOverTime = rewarmTime - tempDpartSecond;
            // temp_over_dpart is taken as minutes. Example: temp_dpart 2 (7200 s), temp_over_dpart
            // 30 (1800 s) and 8000 s elapsed give an overrun of 800 s, so the method returns here
            // and the start-order check at the end is skipped.
            if (rewarmOverTime < tempOverDpartSecond) {
                //不超过则不判断后续
                return;
            }

            int controlType = bsMtrlRow.getInt("temp_over_dpart_type");
            // Other control types pass an overrun through to the start-order check below without
            // an error.
            if (Arrays.asList(3, 2).contains(controlType)) {
                //超出控制方式的名称
                String typeColumnName = columnMapHelper.getColumnValueName("temp_over_dpart_type", controlType);
                //超出回温时间
                String rewarmOverTimeStr = BsUtils.convertToHourMinutesSecond(rewarmOverTime);
                //最长回温时间
                String overTimeStr = BsUtils.convertToHourMinutesSecond(tempOverDpartSecond);
                String msg = this.messageHelper.getAsFormat("wms.msg.0713", lpn, rewarmOverTimeStr,
                        overTimeStr, typeColumnName);
                throw new BusinessException(msg);
            }
        }

        DataRow recRow = getRecStirOne(bsLpnStockRow);
        // Candidates come from getStirLpnStockData, so only LPNs past their minimum time can be
        // suggested.
        if (!recRow.isEmpty() && DateTimeUtils.greater(startRewarmTime, recRow.getDate("sr_date"))) {
            String recLpn = recRow.getString("lpn");
            String formatSrDate = formatHelper.formatDateTime(recRow.getDate("sr_date"));
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0715", recLpn, formatSrDate));
        }
    }

    /**
     * 获取可建议批量回温的LPN数据，附带已回温时间
     * @param params 参数中 org_code必传
     * @return 返回所有可以批量回温的LPN数据
     */
    private DataTable getStirLpnStockData(DataRow params) {
        DataTable stirDataTable = getBsLpnStockData(params);
        if (stirDataTable.isEmpty()) {
            return stirDataTable;
        }

        //干掉不需要的行
        Date currentDate = this.masterDaoHelper.getServerDateTime();
        // The lambda both chooses rows to remove and fills already_rewarm_time on each row it
        // keeps.
        Collection<DataRowImpl> removeRows = stirDataTable.subRows(row -> {
            if (row.existsAndNotEmpty("sr_date")) {
                Date srDate = row.getDate("sr_date");
                BigDecimal tempDpart = row.getNumeric("temp_dpart");
                long rewarmTimed = DateTimeUtils.betweenSecond(srDate, currentDate);
                // Example: temp_dpart 0.5 gives 1800 s, so a row that started rewarming 1000 s ago
                // is removed and one at 2000 s is kept, showing the formatted 2000 s.
                long tempSecond = NumberUtils.multiply(tempDpart, 3600, 0, RoundingMode.UP).longValue();
                if (tempSecond > rewarmTimed) {
                    //干掉未达到最短回温时间的LPN
                    return true;
                }
                row.setString("already_rewarm_time", BsUtils.convertToHourMinutesSecond(rewarmTimed));
            } else {
                // Unrewarmed rows show zero elapsed time.
                row.setString("already_rewarm_time", BsUtils.convertToHourMinutesSecond(0L));
            }
            return false;
        });
        stirDataTable.remove(removeRows);
        return stirDataTable;
    }

    /**
     * 查询回温中及可回温的LPN数据
     * @param params org_code必传，mtrl_code可选
     * @return 返回查询结果，含already_rewarm_time列
     */
    private DataTable getBsLpnStockData(DataRow params) {
        // Only org_code and mtrl_code are copied, and exp_date is set to the server time so that
        // the second branch excludes expired stock.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "mtrl_code");
        queryParams.setDate("exp_date", this.masterDaoHelper.getServerDateTime());

        StringBuilder querySql = new StringBuilder();
        // Both branches of the union all list the same 13 columns in the same order, because the
        // union matches columns by position.
        querySql.append("select a.lpn_id,b.lpn,b.sr_date,a.mtrl_code,b.store_code,a.org_code,ims_org.org_name, \n");
        querySql.append(" b.sr_stat,d.mtrl_name,d.mtrl_desc,e.store_name, c.temp_dpart,b.sr_date fifo_date \n");
        querySql.append(" from wms_sr_stats a \n");
        querySql.append(" inner join wms_sruse b on a.sruse_id=b.sruse_id \n");
        querySql.append(" inner join bs_mtrl_sr c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n");
        querySql.append(" inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n");
        // The store join is a left join here but an inner join in the second branch, so only
        // rewarming rows can lack store_name.
        querySql.append(" left join bs_store e on a.org_code=e.org_code and b.store_code=e.store_code \n");
        querySql.append(" left join ims_org on a.org_code = ims_org.org_code \n");
        querySql.append(" where a.org_code =:org_code \n");
        // First branch: LPNs whose current rewarm use has sr_stat 1, with fifo_date taken from
        // sr_date.
        querySql.append(" and c.stir_dpart > 0 and b.sr_stat = 1 \n");
        // The optional material filter is appended to each branch separately, and both use the
        // same named parameter.
        if (queryParams.existsAndNotEmpty("mtrl_code")) {
            querySql.append(" and a.mtrl_code =:mtrl_code \n");
        }

        //合并未回温的LPN
        querySql.append(" union all \n");
        // Second branch: stock not yet rewarming, with null sr_date and sr_stat and its own
        // fifo_date.
        querySql.append("select a.lpn_id,a.lpn,null sr_date,a.mtrl_code,a.store_code,a.org_code, \n");
        querySql.append(" ims_org.org_name,null sr_stat,c.mtrl_name,c.mtrl_desc,e.store_name,b.temp_dpart,a.fifo_date \n");
        querySql.append(" from bs_lpn_stock a \n");
        querySql.append(" inner join bs_mtrl_sr b on a.org_code =b.org_code  and a.mtrl_code =b.mtrl_code \n");
        querySql.append(" inner join bs_mtrl c on b.org_code =c.org_code  and b.mtrl_code =c.mtrl_code \n");
        querySql.append(" inner join bs_store e on a.org_code=e.org_code and a.store_code=e.store_code \n");
        querySql.append(" left join ims_org on a.org_code = ims_org.org_code \n");
        querySql.append(" where 1=1 \n");
        querySql.append(" and a.org_code =:org_code \n");
        // Stock must be in status 0 or 5, which matches the statuses checkStirDataByLpn sends to
        // the first-in-first-out check for sr_type 2.
        querySql.append(" and a.sp_stat in (0,5) and a.qlty_stat = 2 \n");
        querySql.append(" and a.loc_stat = 1 and a.lpn_qty > 0 \n");
        querySql.append(" and a.lpn_lock_type = 0 \n");
        querySql.append(" and a.is_rc = 'n' and a.is_useup = 'n' \n");
        querySql.append(" and ( a.exp_date is null or a.exp_date >:exp_date ) \n");
        querySql.append(" and b.sr_type = 2 and b.stir_dpart > 0 \n");
        querySql.append(" and c.mg_type = 1 and c.mtrl_spcl in (2,3) \n");
        if (queryParams.existsAndNotEmpty("mtrl_code")) {
            querySql.append(" and a.mtrl_code =:mtrl_code \n");
        }

        DataTable stirDataTable = masterDaoHelper.select(querySql.toString(), queryParams);
        // Declares the already_rewarm_time column, which the query does not return, so
        // getStirLpnStockData can set it on each row.
        stirDataTable.setColumnAttribute(new ColumnAttribute("already_rewarm_time", "s"));
        return stirDataTable;
    }

    /**
     * 根据lpn数据及wmsSruse数据插入或更新回温统计表
     * @param updateParams 包含bs_lpn_stock和wms_sruse的参数
     */
    private void insertOrUpdateWmsSrStatsData(DataRow updateParams) {
        DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);

        // The lookup can return no row, which the null check below turns into an insert instead of
        // an update.
        DataRow oldWmsSrStatsRow = this.checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);

        // wms_sruse is never set in this class, so it has to be in updateParams before this method
        // runs.
        DataRow wmsSrUseDataRow = updateParams.getObject("wms_sruse", DataRow.class);
        if (oldWmsSrStatsRow != null) {
            // An existing statistics row keeps its key and is only repointed to the new sruse_id,
            // found by its old org_code, lpn_id and sruse_id.
            DataRow updateRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, "sruse_id");
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, oldWmsSrStatsRow, "org_code", "lpn_id", "sruse_id");
            this.masterDaoHelper.updateTable("wms_sr_stats", updateRow);
        } else {
            // A new row starts with hw_nums 0 and with lpn_qty and remain_qty both equal to
            // final_lpn_qty. That is the quantity from before the update in saveByLpn, or the
            // stock row's lpn_qty if absent.
            BigDecimal lpnQty = DataRowUtils.getNumericOrDef(
                    updateParams, "final_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            DataRow insertRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, "sruse_id");
            BsUtils.setColumnCodeAndValueFromRow(insertRow, bsLpnStockRow, "org_code", "lpn_id", "mtrl_code");
            insertRow.setInt("hw_nums", 0);
            insertRow.setObject("lpn_qty", lpnQty);
            insertRow.setObject("remain_qty", lpnQty);
            this.masterDaoHelper.insertTable("wms_sr_stats", insertRow);
        }
    }

    private void insertBsLogData(DataRow updatePrams) {
        DataRow bsLpnStockRow = updatePrams.getObject("bs_lpn_stock", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00003");
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), bsLpnStockRow, "org_code", "lpn_id", "lpn", "mtrl_code");

        DataRow bsLogDataRow = DataRowImpl.create();
        // sp_stat comes from the re-read stock row. The logged old status is 0 only when that
        // value is 0 and is 2 otherwise, while the new status is always logged as 3.
        if (bsLpnStockRow.getInt("sp_stat") == 0) {
            bsLogDataRow.setInt("old_sp_stat", 0);
        } else {
            bsLogDataRow.setInt("old_sp_stat", 2);
        }
        bsLogDataRow.setInt("sp_stat", 3);
        bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);

        this.bsService.insertBsLog(bsLogDto);
    }
}
