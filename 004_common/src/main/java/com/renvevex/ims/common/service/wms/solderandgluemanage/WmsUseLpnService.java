/*
 * Records the use of lot-tracked materials (mg_type 1, mtrl_spcl 2 or 3), checks a scanned lot
 * before use, and recommends which lot to use next. The lot list comes from getUseLpnStockData: an
 * SQL query, then filterDataBySpStat, then filterTsLockAndFifo. That order is required because the
 * second filter reads the fifo_map and mtrl_set that the first one writes into the shared query
 * row. getRecUseOne picks one lot from that list. checkLpn compares the scanned lot with it, and
 * getBlindRecRow walks materials until one has a pick. saveByLpn writes status, use, stats and log
 * rows in a fixed sequence inside one master transaction.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from injected collaborators; every method passes its working data through
 * DataRow keys.
 */
public class WmsUseLpnService extends BaseService {
    @Autowired
    private WmsSgCommonService wmsSgCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private WmsStickTestService wmsStickTestService;
    @Autowired
    private BsService bsService;
    /**
     * The key getUseLpnDt stores its result under and the key getBlindRecRow reads its input from,
     * so both sides must use the same table layout.
     */
    private static final String WMS_USE_LPN_TABLE = "wms_use_lpn_table";

    /**
     * 执行用料
     *
     * @param params 用料参数
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {
        // The lot is validated again here rather than trusted from checkLpn, so saving still fails
        // if the lot changed between the check and the save.
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);

        //解析数据
        int spStat = bsLpnStockRow.getInt("sp_stat");
        // Captured before any update so that insertOrUpdateWmsSrStatsData can open a new stats row
        // with the quantity the lot had before this use.
        BigDecimal oldLpnQty = bsLpnStockRow.getNumeric("lpn_qty");
        params.setNumeric("final_lpn_qty", oldLpnQty);
        // Set on params before the copy so that final_lpn_qty also travels inside updateParams.
        DataRow updateParams = DataRowImpl.create();
        updateParams.addAll(params);
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        updateParams.setObject("bs_mtrl", bsMtrlRow);
        updateParams.setObject("user_code", requestHelper.getUser().getUserCode());
        updateParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("opt_src_type", 42);
        updateParams.setObject("src_sp_stat", 7);
        // Holds the status from before the update; insertBsLogData turns it into old_sp_stat.
        updateParams.setObject("sp_stat", bsLpnStockRow.getInt("sp_stat"));
        // Runs before the re-read below, because it changes the stored lot.
        wmsSgCommonService.updateByOrigOpenInStore(updateParams);
        //之前更新了状态需要重新读取
        bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        updateParams.setObject("bs_lpn_stock", bsLpnStockRow);
        //更新已开封批
        wmsSgCommonService.updateBsLpnStockData(updateParams);
        //回温/搅拌结束数据更新
        //在上一步之后执行
        if (1 == spStat) {
            // Only lots that were in status 1 before use get this closing record, and only lots in
            // status 3 get the stir one; any other status gets neither.
            wmsSgCommonService.insertRewarmEndAndLogData(updateParams);
        }
        if (3 == spStat) {
            wmsSgCommonService.insertStirEndAndLogData(updateParams);
        }
        //插入新用料批数据
        wmsSgCommonService.insertWmsSrUseData(updateParams);
        // Reads the wms_sruse row from updateParams, so it depends on that key being present when
        // it runs, which is after the use insert above.
        insertOrUpdateWmsSrStatsData(updateParams);
        insertBsLogData(updateParams);
        // Writes the material fields back into the caller's params row, which is the only output
        // of this method.
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[]{"mtrl_code", "mtrl_name", "mtrl_desc"});
    }

    /**
     * 校验用料数据
     *
     * @param params 包含 org_code,lpn_qrcode bs_pl_code
     */
    public void checkLpn(DataRow params) {
        //校验组织和产线
        checkOrgAndPlData(params);
        //解析二维码
        wmsSgCommonService.analysisLpnQrcode(params);
        //获取校验bs_lpn_stock
        DataRow bsLpnStockRow = wmsSgCommonService.getValidatedBaseLpn(params);
        // Copied so checkParams carries the lot's own store; the candidate list later is built
        // from bsLpnStockRow with the same org, store and material.
        params.setString("store_code", bsLpnStockRow.getString("store_code"));
        DataRow bsMtrlRow = wmsSgCommonService.getSolderOrGlueMtrlData(bsLpnStockRow);
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("bs_lpn_stock", bsLpnStockRow);
        checkParams.setObject("bs_mtrl", bsMtrlRow);
        checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
        String lpn = bsLpnStockRow.getString("lpn");
        String lpnId = bsLpnStockRow.getString("lpn_id");
        int spStat = bsLpnStockRow.getInt("sp_stat");
        int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
        // A status-6 lot only passes the viscosity and opened-time checks, while every other
        // status goes through the use rules below.
        if (6 == spStat) {
            //封管测试中校验
            this.checkStickTestLpn(checkParams);
        } else {
            //校验当前状态是否已用
            if (7 == spStat) {
                // checkUseLpn always throws, so a status-7 lot never gets past this point.
                this.checkUseLpn(checkParams);
            }
            //组织参数BSP098=1时,mtrl_spcl为2的用料批不可用料
            int bsp098 = wmsSgCommonService.getOrgPrmBsp098(checkParams);
            // With BSP098 = 1 a mtrl_spcl 2 lot is refused outright; the message shows the lot and
            // the display name of its status.
            if (2 == mtrlSpcl && 1 == bsp098) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0735", new Object[]{lpn, columnMapHelper.getColumnValueName("sp_stat", spStat)}));
            }

            if (5 == spStat) {
                // Passed to checkDataForSpStat through checkParams for status 5 only.
                checkParams.setString("check_fifo_by_open", "n");
            }
            //校验当前状态，状态允许，锁定类型
            wmsStickTestService.checkDataForSpStat(checkParams);
        }

        // Statuses 0, 11, 10, 9 and 7 skip the comparison with the recommended lot; because of the
        // throw above, in practice it covers statuses such as 1, 3, 5 and 6.
        List<Integer> spStatList = Arrays.asList(0, 11, 10, 9, 7);
        if (!spStatList.contains(spStat)) {
            // The same filtered and sorted list the recommendation uses, limited to this lot's
            // org, store and material.
            DataTable useLpnStockData = getUseLpnStockData(bsLpnStockRow);
            // If the scanned lot was filtered out (expired, opened too long, locked, outside the
            // FIFO window), it is missing here and the check fails.
            DataRow scanLpnRow = useLpnStockData.stream().filter(a -> lpnId.equals(a.getString("lpn_id"))).findFirst().orElse(null);
            DataRow recLpnRow = getRecUseOne(bsLpnStockRow);
            // getRecUseOne never returns null, only an empty row, so isEmpty is the test that no
            // lot is recommended.
            if (scanLpnRow == null || recLpnRow.isEmpty()) {
                throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
            }
            //推荐用料批的日期
            Date minDate = DataRowUtils.getDateOrDef(recLpnRow, "sr_date", recLpnRow.getDate("fifo_date"));
            BigDecimal openedSecond = DataRowUtils.getNumericOrDef(scanLpnRow, "opened_second", BigDecimal.ZERO);
            //已开封批，开封时长不能小于推荐用料批
            if (NumberUtils.greater(openedSecond, BigDecimal.ZERO)) {
                BigDecimal recOpenedSecond = DataRowUtils.getNumericOrDef(recLpnRow, "opened_second", BigDecimal.ZERO);
                if (NumberUtils.greaterEqual(openedSecond, recOpenedSecond)) {
                    return;
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0715", new Object[]{recLpnRow.getString("lpn"), formatHelper.formatDateTime(minDate)}));
            }

            //空或未开封用料批
            Date thisDate = DataRowUtils.getDateOrDef(scanLpnRow, "sr_date", scanLpnRow.getDate("fifo_date"));
            if (DateTimeUtils.greater(thisDate, minDate)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0715", new Object[]{recLpnRow.getString("lpn"), formatHelper.formatDateTime(minDate)}));
            }
        }
    }

    /**
     * 获取用料明细
     *
     * @param params 包含 org_code
     */
    public DataRow getUseLpnDt(DataRow params) {
        // Only org_code is copied, so the store and material filters are skipped and the list
        // covers every store and material the user may see.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code"});
        //获取数据
        DataTable useLpnStockData = getUseLpnStockData(queryParams);
        DataRow result = new DataRowImpl();
        result.setObject(WMS_USE_LPN_TABLE, useLpnStockData);
        return result;
    }

    /**
     * 获取下一个盲投料批
     *
     * @param recParams 包含 mtrl_code,wms_use_lpn_table(与getUseLpnDt的返回一致)
     */
    public DataRow getBlindRecRow(DataRow recParams) {
        DataRow recRow = DataRowImpl.create();
        // With no mtrl_code or an empty table, the result is an empty row.
        if (!recParams.exists("mtrl_code") || !recParams.existsAndNotEmpty(WMS_USE_LPN_TABLE)) {
            return recRow;
        }
        DataTable mtrlTable = recParams.getObject(WMS_USE_LPN_TABLE, DataTable.class);
        String selMtrlCode = recParams.getString("mtrl_code");
        boolean exist = false;
        //从指定物料编号开始向后查找
        for (DataRowImpl row : mtrlTable.getRows()) {
            if (StringUtils.equals(selMtrlCode, row.getString("mtrl_code"))) {
                exist = true;
            }
            //未找到,下一个
            if (!exist) {
                // Once a match is seen, exist stays true, so every later row is tried whatever its
                // material.
                continue;
            }
            recRow = getRecUseOne(row);
            if (!recRow.isEmpty()) {
                break;
            }
        }
        //未找到时从头查找到指定物料编号为止
        if (recRow.isEmpty()) {
            // The wrap-around pass covers rows before the first match, e.g. materials A, B, C with
            // B selected are tried in the order B, C, A; if no row matches, the first pass tries
            // nothing and this pass scans the whole table.
            for (DataRowImpl row : mtrlTable.getRows()) {
                if (StringUtils.equals(selMtrlCode, row.getString("mtrl_code"))) {
                    break;
                }
                recRow = getRecUseOne(row);
                if (!recRow.isEmpty()) {
                    break;
                }
            }
        }
        return recRow;
    }

    /**
     * 按物料编号获取推荐的用料批
     *
     * @param params 数据集
     */
    private DataRow getRecUseOne(DataRow params) {
        // The list comes back sorted by opened_second descending, then fifo_date ascending, so the
        // first row is the longest-open lot.
        DataTable recReWarnMtrlDt = getUseLpnStockData(params);
        if (recReWarnMtrlDt.isNotEmpty()) {
            DataRow firstRow = recReWarnMtrlDt.get(0);
            int spStat = firstRow.getInt("sp_stat");
            List<Integer> spStatList = Arrays.asList(0, 11, 10, 9, 7);
            // If the first row's status is one of 0, 11, 10, 9 or 7, that row is returned as it is
            // (see the return below).
            if (!spStatList.contains(spStat)) {
                // Otherwise the pick is made only among lots whose status is outside that list;
                // the first row is one of them, so this collection is never empty here.
                Collection<DataRowImpl> rightList = recReWarnMtrlDt.subRows(row -> !spStatList.contains(row.getInt("sp_stat")));
                if (!rightList.isEmpty()) {
                    DataRow recRow = new DataRowImpl();
                    //优先开封时长最大的
                    DataRow maxOpenRow = rightList.stream().max(Comparator.comparing(o -> o.getLong("opened_second"))).get();
                    // An opened lot wins; if none is opened, the earliest sr_date wins, and if no
                    // lot has an sr_date, the earliest fifo_date wins.
                    if (maxOpenRow.getLong("opened_second") > 0) {
                        recRow = maxOpenRow;
                    } else {
                        List<DataRowImpl> srDateList = rightList.stream().filter(a -> a.existsAndNotEmpty("sr_date")).collect(Collectors.toList());
                        //存在sr_date,先从sr_date小的开始
                        if (CollectionUtils.isNotEmpty(srDateList)) {
                            recRow = srDateList.stream().min(Comparator.comparing(o -> o.getDate("sr_date"))).orElse(new DataRowImpl());
                        } else {
                            //无sr_date,则优先fifo_date小的
                            recRow = rightList.stream().min(Comparator.comparing(o -> o.getDate("fifo_date"))).orElse(new DataRowImpl());
                        }
                    }
                    return recRow;
                }
            }
            return firstRow;
        }
        // An empty row rather than null, which callers test with isEmpty.
        return DataRowImpl.create();
    }

    /**
     * 根据条件获取用料明细
     * 排序 开封时长 降序,fifo 升序
     */
    private DataTable getUseLpnStockData(DataRow params) {
        // Only org, store and material are taken from the caller, so any other key in params is
        // ignored and params itself is not modified.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "store_code", "mtrl_code"});
        Date currentDate = masterDaoHelper.getServerDateTime();
        // Lots with an exp_date earlier than the server time are excluded, while lots with no
        // exp_date are kept.
        queryParams.setDate("exp_date", currentDate);
        // Must be set before checkStorePower below, which copies ref_obj_code from this row.
        queryParams.setObject("ref_obj_code", requestHelper.getUser().getUserCode());
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select b.lpn_id, b.org_code, b.lpn, b.mtrl_code, b.sp_stat, b.fifo_date, b.store_code, \n");
        querySql.append(" b.lpn_lock_type,b.loc_stat,b.is_useup,b.is_rc,b.qlty_stat, \n");
        // opened_time and opened_second are placeholders that filterDataBySpStat fills in for
        // every row it keeps.
        querySql.append(" s.store_name,b.lpn_qty,m.mtrl_spcl,m.mtrl_name, m.mtrl_desc,null opened_time,0 opened_second, \n");
        querySql.append(" c.temp_dpart,c.stir_dpart,c.sr_type,c.vi_l_lim,c.vi_h_lim,c.open_dpart, \n");
        querySql.append(" f.open_dparts,f.open_sdate,g.sr_date,g.vi_value \n");
        querySql.append(" from bs_lpn_stock b \n");
        querySql.append(" inner join bs_mtrl m on b.org_code = m.org_code and b.mtrl_code = m.mtrl_code \n");
        querySql.append(" inner join bs_mtrl_sr c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n");
        // The store-power join is added only when the user has at least one valid power row in the
        // org; a user with none sees lots in all stores.
        if (checkStorePower(queryParams)) {
            querySql.append(" inner join bs_store_power p on b.org_code = p.org_code and b.store_code =p.store_code \n");
            querySql.append(" and p.ref_obj_code=:ref_obj_code and p.ref_obj_type =1 and p.is_valid='y' \n");
        }
        querySql.append(" left join bs_store s on s.store_code = b.store_code and b.org_code = s.org_code \n");
        querySql.append(" left join wms_sr_stats f on b.org_code =f.org_code and b.lpn_id =f.lpn_id \n");
        // sr_date and vi_value come from the use record that the lot's wms_sr_stats row points to,
        // and are null when there is no stats row.
        querySql.append(" left join wms_sruse g on f.sruse_id = g.sruse_id \n");
        querySql.append("where b.org_code =:org_code \n");
        querySql.append(" and (b.exp_date is null or b.exp_date >=:exp_date ) \n");
        querySql.append(" and m.mg_type = 1 and m.mtrl_spcl in (2,3) ");
        if (queryParams.existsAndNotEmpty("mtrl_code")) {
            querySql.append(" and b.mtrl_code =:mtrl_code \n");
        }
        if (queryParams.existsAndNotEmpty("store_code")) {
            querySql.append(" and b.store_code =:store_code \n");
        }
        DataTable useLpnTable = masterDaoHelper.select(querySql.toString(), queryParams);
        // An empty result returns before the filters, so fifo_map and mtrl_set are never set for
        // it.
        if (useLpnTable.isEmpty()) {
            return useLpnTable;
        }
        //根据搅拌回温状态过滤状态
        filterDataBySpStat(queryParams, useLpnTable);
        //过滤ts锁定
        filterTsLockAndFifo(queryParams, useLpnTable);
        return useLpnTable;
    }

    /**
     * 过滤ts锁定
     */
    private void filterTsLockAndFifo(DataRow queryParams, DataTable useLpnTable) {
        // Both values come from filterDataBySpStat and cover only the status-0 rows it kept.
        Map<String, Date> fifoMap = queryParams.getObject("fifo_map", Map.class);
        Set<String> mtrlSet = queryParams.getObject("mtrl_set", Set.class);
        //获取ts锁定的批
        DataTable lockDataTable = new DataTable();
        // The lock query runs only when some status-0 lot survived, which happens only with BSP098
        // = 2; otherwise the lock set stays empty.
        if (!mtrlSet.isEmpty()) {
            DataRow queryTsLockParams = BsUtils.addColumnCodePrefixA(queryParams, new String[]{"org_code"});
            queryTsLockParams.setObject("amtrl_codes", mtrlSet);
            if (!fifoMap.isEmpty()) {
                // Limits the lock lookup to stores that hold such status-0 lots.
                queryTsLockParams.setObject("astore_codes", fifoMap.keySet());
            }
            lockDataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(queryTsLockParams);
        }

        Set<String> lockLpnSet = lockDataTable.stream().map(a -> a.getString("lpn_id")).collect(Collectors.toSet());
        Collection<DataRowImpl> rightList = useLpnTable.subRows(row2 -> {
            //sp_stat非0不做ts锁定和fifo过滤
            if (0 != row2.getInt("sp_stat")) {
                return true;
            }
            //存在ts锁定
            if (lockLpnSet.contains(row2.getString("lpn_id"))) {
                return false;
            }
            //仓库无fifo记录不控制fifo
            if (!fifoMap.containsKey(row2.getString("store_code"))) {
                return true;
            }
            Date fifoDate = row2.getDate("fifo_date");
            Date minDate = fifoMap.get(row2.getString("store_code")); //NOSONAR
            // A status-0 lot stays only if its fifo_date is no later than the cutoff that
            // afterDateByBsp096 derives from the store's earliest fifo_date.
            return DateTimeUtils.lessEqual(fifoDate, wmsSgCommonService.afterDateByBsp096(queryParams, minDate));
        });
        // reversed() applies only to the opened_second key, so a longer opening comes first and,
        // among equal openings, an earlier fifo_date comes first.
        List<DataRowImpl> sortList = rightList.stream()
                .sorted(Comparator
                        .comparing((DataRowImpl a) -> a.getLong("opened_second")).reversed()
                        .thenComparing(a -> a.getDate("fifo_date"))
                )
                .collect(Collectors.toList());

        // The table is refilled in place, so the caller's DataTable reference carries the
        // filtered, sorted rows.
        useLpnTable.clearRows();
        useLpnTable.addRows(sortList);
    }

    /**
     * 根据搅拌回温状态过滤状态
     */
    private void filterDataBySpStat(DataRow queryParams, DataTable useLpnTable) {
        int bsp098 = wmsSgCommonService.getOrgPrmBsp098(queryParams);
        Date currentDate = masterDaoHelper.getServerDateTime();
        //各仓库的最小fifo日期
        Map<String, Date> fifoMap = new HashMap<>(16);
        //存在的物料集合
        Set<String> mtrlCodeSet = new HashSet<>(16);
        Collection<DataRowImpl> rightList = useLpnTable.subRows(row2 -> {
            int spStat = row2.getInt("sp_stat");
            int mtrlSpcl = row2.getInt("mtrl_spcl");
            BigDecimal stirDpart = row2.getNumeric("stir_dpart");
            BigDecimal tempDpart = row2.getNumeric("temp_dpart");
            BigDecimal mtrlOpenDpart = row2.getNumeric("open_dpart");
            // Lots in status 7, 8, 9 or 10 are never offered.
            if (Arrays.asList(7, 8, 9, 10).contains(spStat)) {
                return false;
            }
            //校验开封时长是否超期
            long openedSecond = wmsSgCommonService.getOpenedTime(row2);
            //物料有效开封时长(秒)
            long limitOpenSecond = NumberUtils.multiply(mtrlOpenDpart, 3600, 0, RoundingMode.UP).longValue();
            if (openedSecond > limitOpenSecond) {
                return false;
            }
            row2.setLong("opened_second", openedSecond);
            row2.setString("opened_time", BsUtils.convertToHourMinutesSecond(openedSecond));
            // A status-6 lot is kept only when its vi_value lies within the bs_mtrl_sr limits, and
            // it skips the BSP098 rules below.
            if (6 == spStat) {
                BigDecimal viValue = row2.getNumeric("vi_value");
                BigDecimal minVim = row2.getNumeric("vi_l_lim");
                BigDecimal maxVim = row2.getNumeric("vi_h_lim");
                return BsUtils.bigDecimalIsBetween(viValue, minVim, maxVim);
            }
            //BSP098=1,排除mtrl_spcl为2的用料批
            if ((1 == bsp098) && (2 == mtrlSpcl)) {
                return false;
            }
            // The status-specific rules apply only with BSP098 = 2; with any other value, every
            // lot reaching this point is kept.
            if (2 == bsp098) {
                //搅拌时长达到要求才可用料
                if (3 == spStat) {
                    if (row2.notExistsOrIsEmpty("sr_date")) {
                        return false;
                    }
                    Date srDate = row2.getDate("sr_date");
                    // stir_dpart is in minutes: with stir_dpart 2, the lot qualifies once 120 s
                    // have passed since sr_date.
                    long stirDpartSecond = NumberUtils.multiply(stirDpart, 60, 0, RoundingMode.UP).longValue();
                    long stiredTime = DateTimeUtils.betweenSecond(srDate, currentDate);
                    return stiredTime >= stirDpartSecond;
                }
                //搅拌时长为0或mtrl_spcl为3可以用料
                if (11 == spStat) {
                    // A status-11 lot qualifies only when no stir time is required or its
                    // mtrl_spcl is 3.
                    return NumberUtils.equal(stirDpart, BigDecimal.ZERO) || (3 == mtrlSpcl);
                }
                //搅拌时长为0且回温时长达到要求才可用料
                if (1 == spStat) {
                    if (NumberUtils.notEqual(stirDpart, BigDecimal.ZERO) || row2.notExistsOrIsEmpty("sr_date")) {
                        return false;
                    }
                    Date srDate = row2.getDate("sr_date");
                    // Uses a fresh server time rather than currentDate, so the two status branches
                    // may measure against slightly different instants.
                    long rewarmTime = DateTimeUtils.betweenSecond(srDate, masterDaoHelper.getServerDateTime());
                    // temp_dpart is in hours, unlike stir_dpart: 2 hours require at least 7200 s
                    // since sr_date.
                    long tempDpartSecond = NumberUtils.multiply(tempDpart, 3600, 0, RoundingMode.UP).longValue();
                    return rewarmTime >= tempDpartSecond;
                }
                if (0 == spStat) {
                    // A status-0 lot must pass all seven stock conditions, otherwise it is dropped
                    // before it can affect the FIFO map.
                    if (2 != row2.getInt("sr_type")
                            || 1 != row2.getInt("loc_stat")
                            || NumberUtils.lessEqual(row2.getNumeric("lpn_qty"), BigDecimal.ZERO)
                            || "y".equals(row2.getString("is_useup"))
                            || 0 != row2.getInt("lpn_lock_type")
                            || "y".equals(row2.getString("is_rc"))
                            || 2 != row2.getInt("qlty_stat")) {
                        return false;
                    }
                    String storeCode = row2.getString("store_code");
                    Date fifoDate = row2.getDate("fifo_date");
                    // Keeps the earliest fifo_date per store: a store seen with day 5 and then day
                    // 2 ends up holding day 2.
                    if (fifoMap.containsKey(storeCode)) {
                        Date minDate = fifoMap.get(storeCode);
                        fifoDate = DateTimeUtils.less(fifoDate, minDate) ? fifoDate : minDate;
                    }
                    //取最小的fifo日期
                    fifoMap.put(storeCode, fifoDate);
                    mtrlCodeSet.add(row2.getString("mtrl_code"));
                }
            }
            // Any status not handled above, for example 2, 4 or 5, is kept.
            return true;
        });
        // Handed to filterTsLockAndFifo through the shared query row.
        queryParams.setObject("fifo_map", fifoMap);
        queryParams.setObject("mtrl_set", mtrlCodeSet);
        useLpnTable.clearRows();
        useLpnTable.addRows(rightList);
    }

    /**
     * 校验产线和组织数据
     *
     * @param params 包含 org_code,bs_pl_code
     */
    public void checkOrgAndPlData(DataRow params) {
        // The organisation is checked before the production line; the long arguments are passed to
        // checkHelper unchanged.
        checkHelper.checkData("ims_org", params, 9L);
        checkHelper.checkData("bs_pl", params, 268441611L);
    }

    /**
     * 校验封管测试中用料批
     *
     * @param checkParams 包含 org_code,bs_pl_code,lpn_qrcode,bs_lpn_stock ,bs_mtrl
     */
    private void checkStickTestLpn(DataRow checkParams) {
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);

        String lpn = bsLpnStockRow.getString("lpn");
        // The viscosity reading comes from the lot's use record for status 6, while the limits
        // come from bs_mtrl rather than from bs_mtrl_sr as in the list filter.
        DataRow wmsSrUseRow = wmsSgCommonService.getWmsSrUseRow(bsLpnStockRow, 6);
        BigDecimal lim = bsMtrlRow.getNumeric("vi_l_lim");
        BigDecimal him = bsMtrlRow.getNumeric("vi_h_lim");
        BigDecimal testValue = wmsSrUseRow.getNumeric("vi_value");
        if (!BsUtils.bigDecimalIsBetween(testValue, lim, him)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0727", new Object[]{lpn}));
        }
        // checkOpenedTime reads this stats row from checkParams, so it must be set first.
        DataRow wmsSrStatsRow = checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);
        //开封时长需要使用wms_sr_stats中的开封信息
        checkParams.setObject("wms_sr_stats", wmsSrStatsRow);
        //检验开封时长
        wmsSgCommonService.checkOpenedTime(checkParams);
    }

    /**
     * 校验用料批
     *
     * @param checkParams 包含 org_code,bs_pl_code,lpn_qrcode,bs_lpn_stock ,bs_mtrl
     */
    private void checkUseLpn(DataRow checkParams) {
        DataRow bsLpnStockRow = checkParams.getObject("bs_lpn_stock", DataRow.class);
        String lpn = bsLpnStockRow.getString("lpn");
        // The message names the lot and the production line taken from its status-7 use record;
        // this method always throws.
        DataRow wmsSruseRow = wmsSgCommonService.getWmsSrUseRow(bsLpnStockRow, 7);
        String plCode = wmsSruseRow.getString("pl_code");
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0734", new Object[]{lpn, plCode}));
    }

    /**
     * 校验用户是否配置了仓库权限
     *
     * @param params 包含 org_code
     */
    private boolean checkStorePower(DataRow params) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "ref_obj_code"});
        String sql = "select store_code from bs_store_power \n" +
                "where org_code=:org_code \n" +
                "and ref_obj_type= 1 \n" +
                "and ref_obj_code=:ref_obj_code \n" +
                "and is_valid='y' \n";
        // True when the user has at least one valid store-power row in the org.
        return masterDaoHelper.hasData(sql, queryParams);
    }

    /**
     * Keeps one wms_sr_stats row per lot: an existing row only gets its sruse_id repointed to the
     * new use record, and a missing one is created.
     */
    private void insertOrUpdateWmsSrStatsData(DataRow updateParams) {
        DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow oldWmsSrStatsRow = checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);
        DataRow wmsSrUseDataRow = updateParams.getObject("wms_sruse", DataRow.class);
        if (oldWmsSrStatsRow != null) {
            DataRow updateRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, new String[]{"sruse_id"});
            // The old org_code, lpn_id and sruse_id act as the update key, so only the row found
            // above is changed.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, oldWmsSrStatsRow, new String[]{"org_code", "lpn_id", "sruse_id"});
            masterDaoHelper.updateTable("wms_sr_stats", updateRow);
        } else {
            // Prefers the pre-use quantity saved by saveByLpn and falls back to the lot's current
            // lpn_qty.
            BigDecimal lpnQty = DataRowUtils.getNumericOrDef(updateParams, "final_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            DataRow insertRow = BsUtils.deepCopyColumnValueRow(wmsSrUseDataRow, new String[]{"sruse_id"});
            BsUtils.setColumnCodeAndValueFromRow(insertRow, bsLpnStockRow, new String[]{"org_code", "lpn_id", "mtrl_code"});
            insertRow.setObject("lpn_qty", lpnQty);
            // A new stats row starts with its remaining quantity equal to the lot quantity.
            insertRow.setObject("remain_qty", lpnQty);
            masterDaoHelper.insertTable("wms_sr_stats", insertRow);
        }
    }

    /**
     * 插入日志
     *
     * @param updatePrams 包含 bs_lpn_stock,sp_stat
     */
    private void insertBsLogData(DataRow updatePrams) {
        DataRow bsLpnStockRow = updatePrams.getObject("bs_lpn_stock", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00006");
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), bsLpnStockRow, new String[]{"org_code", "lpn_id", "lpn", "mtrl_code"});
        DataRow bsLogDataRow = DataRowImpl.create();
        // This is the status from before the use, so the log shows the state the lot really left.
        int spStat = updatePrams.getInt("sp_stat");
        // Status 1 is logged as coming from 2 and status 3 as coming from 4; any other status is
        // logged unchanged, and the new status is always 7.
        if (1 == spStat) {
            bsLogDataRow.setInt("old_sp_stat", 2);
        } else if (3 == spStat) {
            bsLogDataRow.setInt("old_sp_stat", 4);
        } else {
            bsLogDataRow.setInt("old_sp_stat", spStat);
        }
        bsLogDataRow.setInt("sp_stat", 7);
        bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);
        bsService.insertBsLog(bsLogDto);
    }
}
