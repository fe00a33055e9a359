/*
 * Handles re-warming of solder-paste and glue LPN stock: it lists which materials can be
 * re-warmed, recommends the next LPN to pick, validates a scanned LPN, and records the re-warm.
 * The candidate list comes from getReWarmLpnStockData, which runs the stock query, then
 * filterTsLockAndFreezeData, then filterFifoData. The two filters share a per-material earliest
 * fifo_date map that is passed through params under "min_fifo_map", so they must run in that
 * order. getReWarmMtrlDt collapses the filtered rows into one row per material. saveByLpn builds
 * one updateParams row and passes it through shared-service calls and the local insert and log
 * steps in a fixed order, because later steps read keys that earlier calls leave in it.
 */
package com.renvevex.ims.common.service.wms.solderandgluemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 回温处理服务.
 *
 */
public class WmsReWarmService extends BaseService {

    /**
     * The Constant WMS_REWARM_MTRL_TABLE。
     */
    private static final String WMS_REWARM_MTRL_TABLE = "wms_rewarm_mtrl_table";
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsSgCommonService wmsSgCommonService;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 根据LPN保存回温数据(作业模板中触发).
     *
     * @param params 参数
     *               job：标识有定时器任务配置触发
     *               up_data：原回温信息定时器数据
     */
    @MasterTransactional
    public void saveReWarmDataByLpnJob(DataRow params) {
        // The re-warm is recorded first. Because the "job" key is present, saveByLpn keeps the
        // timer row, and it is moved to hw_stat 2 here instead.
        saveByLpn(params);
        DataRow updateParams = params.getObject("up_data", DataRow.class);
        DataRow up = new DataRowImpl();
        // The "old_" keys carry the timer id and the hw_stat read from up_data. The timer row is
        // updated on those values, and hw_stat becomes 2.
        up.setObject("old_sr_timer_id", updateParams.getObject("sr_timer_id"));
        up.setObject("hw_stat", 2);
        up.setObject("old_hw_stat", updateParams.getObject("hw_stat"));
        masterDaoHelper.updateTable("wms_sr_timer", up);
    }

    /**
     * 根据LPN保存回温数据.
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedOrigLpn(params);
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);

        // This one row carries the stock row, the material row, the user and the server time to
        // every step below. Steps also read keys back from it that no method in this class sets,
        // such as "wms_sruse" and "update_bs_lpn_stock", so the call order below must be kept.
        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        updateParams.setObject("bs_mtrl", bsMtrlRow);
        updateParams.setObject("user_code", requestHelper.getUser().getUserCode());
        updateParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("opt_src_type", 7);
        updateParams.setObject("src_sp_stat", 1);
        // Only timers with hw_stat 1 are found. When none exists, the timer step is skipped.
        DataRow wmsSrTimerRow = getWmsSrTimerByLpnId(bsLpnStockRow);
        if (wmsSrTimerRow != null) {
            // The timer query does not select lpn. It is copied here so deleteWmsSrTimer can use
            // it as the log doc_code.
            wmsSrTimerRow.setObject("lpn", bsLpnStockRow.getObject("lpn"));
            if (params.notExists("job")) {
                // 非作业模板删除数据
                deleteWmsSrTimer(wmsSrTimerRow);
            }
        }

        wmsSgCommonService.updateBsLpnStockDataByRewarm(updateParams);

        wmsSgCommonService.insertWmsSrUseData(updateParams);

        // Must run after insertWmsSrUseData, since it reads the "wms_sruse" row from updateParams.
        insertOrUpdateWmsSrStatsData(updateParams);

        wmsSgCommonService.insertBsQueueData(updateParams);

        wmsSgCommonService.insertBsMtrlTranData(updateParams);
        wmsSgCommonService.insertBsStorelocTranData(updateParams);

        // Reads "update_bs_lpn_stock", so it must come after updateBsLpnStockDataByRewarm.
        insertBsLogData(updateParams);

        // Copies material code, quantity, name and description back into the caller's params, so
        // the caller can show what was re-warmed.
        BsUtils.setColumnCodeAndValueFromRow(params, bsLpnStockRow, new String[]{"mtrl_code", "lpn_qty"});
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[]{"mtrl_name", "mtrl_desc"});
    }

    /**
     * 获取回温物料信息.
     *
     * @param params org_code store_code 必录
     * @return DataRow
     */
    public DataRow getReWarmMtrlDt(DataRow params) {
        // Only org_code and store_code are copied, so the stock query returns every material in
        // the store rather than filtering by mtrl_code.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "store_code"});
        DataTable reWarmLpnStockData = getReWarmLpnStockData(queryParams);
        // Replaces the per-LPN rows with one summary row per org and material. The result holds
        // material-level totals, not individual LPNs.
        this.collectReWarmData(reWarmLpnStockData);
        DataRow result = DataRowImpl.create();
        result.setObject(WMS_REWARM_MTRL_TABLE, reWarmLpnStockData);
        return result;
    }

    /**
     * 获取推荐拣货行(盲拣扫码需要).
     *
     * @param recParams DataRow
     * @return DataRow
     */
    public DataRow getBlindRecRow(DataRow recParams) {
        // Stays empty when the input lacks a selected material or a material table. An empty row
        // means no recommendation.
        DataRow recRow = DataRowImpl.create();
        // 判断是否存在key值
        if (!(recParams.exists("mtrl_code") && recParams.existsAndNotEmpty(WMS_REWARM_MTRL_TABLE))) {
            return recRow;
        }
        DataTable mtrlTable = recParams.getObject(WMS_REWARM_MTRL_TABLE, DataTable.class);
        String selMtrlCode = recParams.getString("mtrl_code");
        boolean exist = false;
        // Once the selected material is reached, exist stays true, so this material and every
        // later row are tried until one gives a candidate. If the selected code is not in the
        // table, this loop tries nothing and the second loop scans everything.
        for (DataRowImpl row : mtrlTable.getRows()) {
            // 是否包含物料编码
            if (StringUtils.equals(selMtrlCode, row.getString("mtrl_code"))) {
                exist = true;
            }
            // 尚未匹配到所选物料编码则跳过
            if (!exist) {
                continue;
            }
            // 获取查询到的结果
            recRow = getRecReWarmOne(row);
            if (!recRow.isEmpty()) {
                break;
            }
        }
        // 所选物料及其后的行均无推荐时，从头查找
        if (recRow.isEmpty()) {
            // Wrap-around pass over the rows before the selected material. For example, with rows
            // A, B, C and B selected: the first loop tries B then C, and this loop tries A, then
            // stops at B.
            for (DataRowImpl row : mtrlTable.getRows()) {
                // 如果包含则该行均已经被判断过，直接跳出循环
                if (StringUtils.equals(selMtrlCode, row.getString("mtrl_code"))) {
                    break;
                }
                recRow = getRecReWarmOne(row);
                if (!recRow.isEmpty()) {
                    break;
                }
            }
        }
        return recRow;
    }

    /**
     * 获取推荐行.
     *
     * @param params DataRow
     * @return DataRow
     */
    private DataRow getRecReWarmOne(DataRow params) {
        // The row passed in supplies org_code, store_code and mtrl_code. The lookup is therefore
        // narrowed to that material, and the rows come back sorted by fifo_date with nulls last.
        // The first row is the earliest candidate.
        DataTable recReWarnMtrlDt = getReWarmLpnStockData(params);
        if (recReWarnMtrlDt.isNotEmpty()) {
            return recReWarnMtrlDt.get(0);
        }
        return DataRowImpl.create();
    }

    /**
     * 组织,店铺检测.
     *
     * @param params DataRow
     *               store_code 必录
     */
    public void checkOrgAndStoreData(DataRow params) {
        // 组织编码
        checkHelper.checkData("ims_org", params, 9L);
        // 店铺
        checkHelper.checkData("bs_store", params, 17180197385L);
    }

    /**
     * 根据LPN检测是否允许进行回温.
     *
     * @param params 传入参数
     *               lpn_qrcode:  LPN/容器码
     *               lpn: LPN编码
     *               lpn_pi: LPN工厂Pi码
     * @throws BusinessException 如果满足条件：
     *                           如果物料特性mtrl_spcl是2且sr_type是2，则抛出业务异常
     *                           如果回温时长小于等于0，则抛出业务异常
     *                           如果温度次数大于0且已回温次数大于等于温度次数，则抛出业务异常
     *                           如果待冷却状态下最小冷却时长大于0且冷却时长小于最小冷却时长，则抛出业务异常
     *                           如果当前批次/生产日期大于最小保质期基准时间+BSP096基准天数，则抛出业务异常
     */
    public void checkReWarmDataByLpn(DataRow params) {
        // The scanned code is parsed first, so getValidatedOrigLpn can locate the LPN stock row
        // from the parsed values.
        wmsSgCommonService.analysisLpnQrcode(params);
        DataRow lpnStockRow = wmsSgCommonService.getValidatedOrigLpn(params);
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(lpnStockRow);

        String lpn = lpnStockRow.getString("lpn");
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        int spStat = lpnStockRow.getInt("sp_stat");

        int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
        int srType = bsMtrlRow.getInt("sr_type");
        int maxHwTimes = bsMtrlRow.getInt("temp_times");
        BigDecimal tempDpart = bsMtrlRow.getNumeric("temp_dpart"); // 回温时长,分钟
        BigDecimal minCoolDpart = bsMtrlRow.getNumeric("cool_dpart"); //最小冷却时长,分钟

        // 如果物料特性mtrl_spcl是2且sr_type是2，则抛出业务异常
        if (2 == mtrlSpcl && 2 == srType) {
            String srTypeMsg = columnMapHelper.getColumnValueName("sr_type", srType);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0703", lpn, mtrlCode, srTypeMsg));
        }
        // 如果回温时长小于等于0，则抛出业务异常
        if (NumberUtils.lessEqual(tempDpart, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0704", lpn, mtrlCode));
        }

        // 检测LPN的sp_stat状态
        checkHelper.checkStat(lpnStockRow, "lpn", "sp_stat", new int[]{0, 8});

        // 回温次数限制(物料的时效管控设置的温度次数)
        if (maxHwTimes > 0) {
            // A missing wms_sr_stats row means the LPN has never been re-warmed, so the limit
            // check is skipped.
            DataRow srStatRow = checkHelper.checkData("wms_sr_stats", lpnStockRow, 0L);
            if (srStatRow != null && srStatRow.getInt("hw_nums") >= maxHwTimes) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0705", lpn, srStatRow.getInt("hw_nums"),
                        maxHwTimes));
            }
        }

        // When "check_freeze_fifo" is present, validation ends after the count limit. The
        // cooling-time and FIFO checks are skipped.
        if (params.existsAndNotEmpty("check_freeze_fifo")) {
            return;
        }

        // 冷却时长需要大于最小冷却时长
        if (8 == spStat &&
                NumberUtils.greater(minCoolDpart, BigDecimal.ZERO)) {
            DataRow srUseRow = wmsSgCommonService.getWmsSrUseRow(lpnStockRow, 8);
            Date srDate = srUseRow.getDate("sr_date");

            long coolTimed = DateTimeUtils.betweenSecond(srDate, masterDaoHelper.getServerDateTime());
            // Minutes become seconds with scale 0 and RoundingMode.UP. For example, 1.5 minutes
            // gives 90 seconds, and the LPN is rejected if fewer than 90 seconds have passed since
            // sr_date.
            long minCoolSecond = NumberUtils.multiply(minCoolDpart, 60, 0, RoundingMode.UP).longValue();
            if (minCoolSecond > coolTimed) {
                String msg = messageHelper.getAsFormat("wms.msg.0706", lpn,
                        BsUtils.convertToHourMinutesSecond(coolTimed),
                        BsUtils.convertToHourMinutesSecond(minCoolSecond));
                throw new BusinessException(msg);
            }
        }
        // 当前批次/生产日期应不大于该物料第一条保质期对应的数据
        DataRow recRow = getRecReWarmOne(lpnStockRow);
        if (recRow.isEmpty()) {
            // 不存在直接提示有误
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }
        Date minDate = recRow.getDate("fifo_date");
        Date thisDate = lpnStockRow.getDate("fifo_date");
        // 【当前批次/生产日期】大于【现有可操作物料中保质期最小的基准时间+BSP096基准天数】
        if (DateTimeUtils.greater(thisDate, wmsSgCommonService.afterDateByBsp096(params, minDate))) {
            String errorMessage = messageHelper.getAsFormat("wms.msg.0707",
                    recRow.getString("lpn"), formatHelper.formatDateTime(minDate));
            throw new BusinessException(errorMessage);
        }
    }

    /**
     * 获取回温数据库存信息表.
     *
     * @param params DataRow
     * @return DataTable
     */
    private DataTable getReWarmLpnStockData(DataRow params) {
        // With no stock rows, both filters are skipped, so "min_fifo_map" is never put into
        // params.
        DataTable reWarmLpnStocks = getBsLpnStockData(params);
        if (reWarmLpnStocks.isEmpty()) {
            return reWarmLpnStocks;
        }
        filterTsLockAndFreezeData(reWarmLpnStocks, params);
        filterFifoData(reWarmLpnStocks, params);
        return reWarmLpnStocks;
    }

    /**
     * 查询待回温的库存记录.
     *
     * @param params 必录项:
     *               org_code: 组织编码
     *               store_code: 店铺编码
     *               选填:
     *               mtrl_code: 物料编码
     * @return 待回温的库存记录
     */
    private DataTable getBsLpnStockData(DataRow params) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "store_code",
                "mtrl_code"});
        // The server time is the cutoff: rows whose exp_date is not after now are excluded, while
        // a null exp_date is accepted.
        queryParams.setDate("exp_date", masterDaoHelper.getServerDateTime());
        String querySql =
                """
                        select a.lpn_id, a.lpn, a.sp_stat, a.storeloc_code, a.lpn_qty, a.org_code
                         ,a.store_code,a.loc_stat, a.ext_lpn, a.erp_lotno, a.sku_code ,a.fifo_date
                         ,c.mtrl_code, c.mtrl_name, c.mtrl_desc
                         ,g.sr_date,g.sruse_id
                         ,b.temp_times, b.cool_dpart
                         ,f.hw_nums ,0 as lpn_cn
                          from bs_lpn_stock a
                          inner join bs_mtrl_sr b on a.org_code =b.org_code  and a.mtrl_code =b.mtrl_code
                          inner join bs_mtrl c on b.org_code = c.org_code  and b.mtrl_code =c.mtrl_code
                          left join wms_sr_stats f on a.org_code =f.org_code and a.lpn_id =f.lpn_id 
                          left join wms_sruse g on f.sruse_id = g.sruse_id 
                          where b.sr_type = 1
                          and c.mg_type = 1 and c.mtrl_spcl in ( 2,3 )
                          and a.loc_stat = 1 and a.qlty_stat = 2
                          and a.lpn_qty > 0 and a.is_useup = 'n'
                          and a.is_rc = 'n' and a.lpn_lock_type = 0
                          and (a.sp_stat =0 or a.sp_stat = 8 and (f.hw_nums<b.temp_times or b.temp_times =0 ))
                          and (a.exp_date is null or a.exp_date >:exp_date ) 
                          and a.org_code =:org_code and a.store_code =:store_code 
                        """;
        // 判断是否检测用户权限
        DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code"});
        // With no logged-in user, an empty user code is used for both the permission check and the
        // query parameter.
        String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
        checkMtrlPowerParams.setString("auser_code", userCode);
        checkMtrlPowerParams.setInt("auser_ctl_item", 8);

        boolean needCheckPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        if (needCheckPowerFlg) {
            queryParams.setString("user_code", userCode);
            // user_ctl_range is wrapped in commas so that '%,8,%' matches 8 only as a whole list
            // item. For example, "8,12" becomes ",8,12," and matches, while "18" becomes ",18,"
            // and does not.
            querySql += """
                    and exists(select 1 from bs_mtrl_user x where a.org_code=x.org_code
                     and a.mtrl_code=x.mtrl_code and x.user_code=:user_code
                     and ',' || user_ctl_range || ',' like '%,8,%')""";
        }
        // The material filter is added only when mtrl_code is present and not empty. Without it,
        // all qualifying materials of the store are returned.
        if (queryParams.existsAndNotEmpty("mtrl_code")) {
            querySql += "and a.mtrl_code =:mtrl_code \n";
        }
        return masterDaoHelper.select(querySql, queryParams);
    }

    /**
     * 根据锁定数据及冷却时长过滤数据.
     *
     * @param reWarmLpnStocks 回温数据库存信息表
     * @param params          DataRow
     */
    private void filterTsLockAndFreezeData(DataTable reWarmLpnStocks, DataRow params) {
        Date currentDate = masterDaoHelper.getServerDateTime();
        // 获取所有物料编码
        Set<String> mtrlCodeSet = reWarmLpnStocks.stream()
                .map(e -> e.getString("mtrl_code"))
                .collect(Collectors.toSet());

        // Lock data is fetched once for all materials in the result, not once per row.
        DataRow queryTsLockParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "store_code"});
        queryTsLockParams.setObject("amtrl_codes", mtrlCodeSet);
        DataTable lockDataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(queryTsLockParams);

        // 获取锁定的LPN
        Set<String> lockLpnSet = lockDataTable.stream()
                .map(a -> a.getString("lpn_id"))
                .collect(Collectors.toSet());
        // 获取物料编码对应的最小的fifo_date
        Map<String, Date> minFifoMap = new HashMap<>(16);
        // Rows are tested in order: locked LPN, then cooling time, then the fifo_date map update.
        // A rejected row returns before it reaches the map, so the earliest fifo_date is taken
        // only from rows that survive.
        Collection<DataRowImpl> filterList = reWarmLpnStocks.subRows(lpnRow -> {
            int spStat = lpnRow.getInt("sp_stat");
            // 排除锁定的LPN
            if (lockLpnSet.contains(lpnRow.getString("lpn_id"))) {
                return false;
            }
            // 待冷却状态需满足最小冷却时长
            if (8 == spStat && lpnRow.existsAndNotEmpty("sr_date")) {
                Date srDate = lpnRow.getDate("sr_date");
                long minCoolSecond = NumberUtils.multiply(lpnRow.getNumeric("cool_dpart"), 60, 0,
                        RoundingMode.UP).longValue();
                long coolTimed = DateTimeUtils.betweenSecond(srDate, currentDate);
                if (coolTimed < minCoolSecond) {
                    return false;
                }
            }
            if (lpnRow.existsAndNotEmpty("fifo_date")) {
                Date fifoDate = lpnRow.getDate("fifo_date");
                String mtrlCode = lpnRow.getString("mtrl_code");
                if (minFifoMap.containsKey(lpnRow.getString("mtrl_code"))) {
                    Date minDate = minFifoMap.get(mtrlCode);
                    if (fifoDate.before(minDate)) {
                        minFifoMap.put(mtrlCode, fifoDate);
                    }
                } else {
                    minFifoMap.put(mtrlCode, fifoDate);
                }
            }
            return true;
        });
        // 供保质期过滤使用
        params.setObject("min_fifo_map", minFifoMap);
        reWarmLpnStocks.clearRows();
        reWarmLpnStocks.addRows(filterList);
    }

    /**
     * 根据保质期生产日期过滤数据.
     *
     * @param reWarmLpnStocks 回温数据库存信息表
     * @param params          DataRow
     */
    private void filterFifoData(DataTable reWarmLpnStocks, DataRow params) {
        // The map holds only materials whose surviving rows had a fifo_date. Rows of other
        // materials, or rows without a date, pass unfiltered.
        Map<String, Date> minFifoMap = params.getObject("min_fifo_map", Map.class);
        Collection<DataRowImpl> rightList = reWarmLpnStocks.subRows(row -> {
            String mtrlCode = row.getString("mtrl_code");
            // 物料编码不是同一物料或无保质期则不用过滤
            if (row.existsAndNotEmpty("fifo_date") && minFifoMap.containsKey(mtrlCode)) {
                Date fifoDate = row.getDate("fifo_date");
                Date maxFifoDate = wmsSgCommonService.afterDateByBsp096(params, minFifoMap.get(mtrlCode));
                // Keeps rows up to and including the shifted earliest date. For example, if the
                // earliest date is D and afterDateByBsp096 returns D', a row dated after D' is
                // dropped.
                return DateTimeUtils.lessEqual(fifoDate, maxFifoDate);
            }
            return true;
        });
        // 根据fifo_date排序
        List<DataRowImpl> fifoList = rightList.stream().sorted(Comparator.comparing(a -> a.getDate("fifo_date"),
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        reWarmLpnStocks.clearRows();
        reWarmLpnStocks.addRows(fifoList);
        // 移除无用数据
        params.remove("min_fifo_map");
    }

    /**
     * 汇总回温数据.
     *
     * @param reWarmDtTable 回温信息表
     */
    private void collectReWarmData(DataTable reWarmDtTable) {
        // 1.按照组织与物料编码分组
        String[] keyColumnArr = {"org_code", "mtrl_code"};
        // Groups the rows by org_code plus mtrl_code. Each group's list is non-empty, so get(0)
        // below is always valid.
        DataRow groupRow = BsUtils.dataTableConvertDataRow(reWarmDtTable, keyColumnArr);
        // 2.接收汇总好的数据
        List<DataRowImpl> resultList = new ArrayList<>(16);
        groupRow.forEach((key, list) -> {
            List<DataRowImpl> subRows = (List<DataRowImpl>) list;
            DataRow firstRow = subRows.get(0);

            DataRowImpl mtrlRow = BsUtils.deepCopyColumnValueRow(firstRow, new String[]{"org_code", "mtrl_code",
                    "mtrl_name", "mtrl_desc", "store_code"});
            // lpn_cn is the number of LPNs in the group. For example, three LPNs of 10, 20 and 5
            // give lpn_cn 3 and lpn_qty 35.
            mtrlRow.setInt("lpn_cn", subRows.size());
            // 3.1汇总总数量
            BigDecimal lpnQty = subRows.stream()
                    .map(o -> o.getNumeric("lpn_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 3.2最大货位
            String maxStoreLoc = Collections.max(subRows, Comparator.comparing(row -> row.getString("storeloc_code")))
                    .getString("storeloc_code");
            // 4.更新汇总字段
            mtrlRow.setNumeric("lpn_qty", lpnQty);
            mtrlRow.setString("storeloc_code", maxStoreLoc);
            resultList.add(mtrlRow);
        });
        // 覆盖初始值
        reWarmDtTable.clearRows();
        reWarmDtTable.addRows(resultList);
    }

    /**
     * 新增或更新回温数据.
     * 1.判断BS_LPN_STOCK表是否存在对应的WMS_SR_STATS记录
     * 1.1如果存在则更新对应的WMS_SR_STATS表的字段
     * * 使用传入WMS_SRUSE的sruse_id及LPN数量更新WMS_SR_STATS对应的字段,hw_nums+1
     * 1.2如果不存在则使用BsLpnStock与WmsSruse组装新增一条WMS_SR_STATS数据
     * * 只取了一些必要字段
     *
     * @param updateParams bs_lpn_stock, wms_sruse
     */
    private void insertOrUpdateWmsSrStatsData(DataRow updateParams) {
        // The lookup is by the stock row's keys. An existing stats row is updated, otherwise a new
        // one is inserted.
        DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);
        // wms_sr_stats 未保存故第三个参数传0
        DataRow oldWmsSrStatsRow = checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);
        DataRow wmsSrUseDataRow = updateParams.getObject("wms_sruse", DataRow.class);
        if (oldWmsSrStatsRow != null) {
            // The row points at the new usage record's sruse_id. The old stats values are set as
            // old columns, and the quantities are reset to the current LPN quantity.
            DataRow updateRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, new String[]{"sruse_id"});
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, oldWmsSrStatsRow, new String[]{"org_code", "lpn_id",
                    "sruse_id", "hw_nums", "lpn_qty", "remain_qty"});
            updateRow.setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
            updateRow.setObject("remain_qty", bsLpnStockRow.getObject("lpn_qty"));
            // Each re-warm adds one, for example 2 becomes 3. This count is what the SQL filter
            // and checkReWarmDataByLpn compare against temp_times.
            updateRow.setInt("hw_nums", oldWmsSrStatsRow.getInt("hw_nums") + 1);
            masterDaoHelper.updateTable("wms_sr_stats", updateRow);
        } else {
            DataRow insertRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, new String[]{"sruse_id"});
            BsUtils.setColumnCodeAndValueFromRow(insertRow, bsLpnStockRow, new String[]{"org_code", "lpn_id",
                    "mtrl_code"});
            insertRow.setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
            insertRow.setObject("remain_qty", bsLpnStockRow.getObject("lpn_qty"));
            // The first re-warm of an LPN starts its count at 1.
            insertRow.setInt("hw_nums", 1);
            masterDaoHelper.insertTable("wms_sr_stats", insertRow);
        }
    }

    /**
     * 插入日志.
     *
     * @param updatePrams 更新参数
     */
    private void insertBsLogData(DataRow updatePrams) {
        DataRow updateBsLpnLockParams = updatePrams.getObject("update_bs_lpn_stock", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), updateBsLpnLockParams,
                new String[]{"org_code", "lpn_id", "lpn", "mtrl_code", "lpn_qty"});
        // The before-quantity is the old lpn_qty held in the update row, so the log records both
        // the before and after stock quantity.
        bsLogDto.getBody().setNumeric("lpn_qty_bf", DataRowUtils.getNumericOld(updateBsLpnLockParams, "lpn_qty"));
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00001");
        bsLogDto.add("bs_lpn_stock").addAll(updateBsLpnLockParams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 删除WMS_SR_TIMER.
     * 删除后写入IMS日志
     *
     * @param timerData 定时器数据
     */
    private void deleteWmsSrTimer(DataRow timerData) {
        DataRow delParams = new DataRowImpl();
        // The delete is conditioned on the timer's current values, set as old columns, including
        // its hw_stat.
        BsUtils.setOldColumnCodeAndValueFromRow(delParams, timerData, new String[]{"sr_timer_id", "lpn_id", "lpn",
                "org_code", "hw_stat"});
        masterDaoHelper.deleteTable("wms_sr_timer", delParams);
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "d");
        logRow.setObject("log_data", delParams);
        // Uses the lpn that saveByLpn copied onto the timer row, since the timer query does not
        // return it.
        logRow.setObject("doc_code", timerData.getString("lpn"));
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * 根据LPN获取回温定时器数据.
     *
     * @param params org_code、lpn_id
     * @return DataRow
     */
    private DataRow getWmsSrTimerByLpnId(DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, new String[]{"org_code", "lpn_id"});
        String querySql = """
                         select sr_timer_id, lpn_id, org_code, hw_stat from wms_sr_timer a
                        where a.org_code =:org_code
                        and a.lpn_id =:lpn_id and a.hw_stat =1
                        """;
        // Returns the single timer row with hw_stat 1 for this org and LPN. The caller treats a
        // null result as no timer.
        return masterDaoHelper.selectOne(querySql, queryParams);
    }
}
