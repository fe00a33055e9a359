/*
 * Drives stocktaking of a counting document by pallet (LPN): it checks the document and the user's
 * rights, lists materials that still have pallets to count, checks a scanned pallet, checks the
 * entered quantity or pallet count, and saves pallet count rows with log rows and count locks.
 * Every public method reads and writes one shared DataRow, and later steps rely on keys that
 * earlier ones wrote. checkTsCode derives mg_types, which queryTsInitMtrlTable and
 * getNextMtrlByEnd need. getTsTotalCountByTsCodeWithStoreMtrl leaves the pallet table under
 * TS_LPN_DATA_TABLE, and the rude-mode save reads it back. The overridden hooks let the base class
 * run the same checks and saves for smart-device counting.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fills four hooks of BaseWmsSwhTsService: the pallet check, the save, the per-material counts and
 * the device location table. The class keeps no per-request fields, so all request data travels in
 * the DataRow that callers pass in.
 */
public class WmsTsInitByLpnService extends BaseWmsSwhTsService {
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private FormatHelper formatHelper;

    /**
     * The key is read from the caller's params. Only the exact value "y" turns on
     * material-permission checks in checkUserMtrlPower; a missing key or any other value skips
     * them.
     */
    public static final String IS_CHECK_USER_MTRL_POWER_BY_TS = "is_check_user_mtrl_power_by_ts";

    /**
     * Flush size for the batch lists in batchUpdateTsLpnDtForRudeTs. For example, 25,000 pallet
     * updates are written as 10,000, then 10,000, then a final 5,000 after the loop.
     */
    private static final int BATCH_COUNT = 10000;

    /**
     * 盘点物料数据集(待盘点、盘点中 状态才允许)  ts_mtrl_data_table
     */
    public static final String TS_MTRL_DATA_TABLE = "ts_mtrl_data_table";
    /**
     * 盘点托数据集 ts_lpn_data_table
     */
    public static final String TS_LPN_DATA_TABLE = "ts_lpn_data_table";
    /**
     * 该托盘盘点明细已存在，是否再次盘点  confirm_lpn_already_ts
     */
    public static final String CONFIRM_LPN_ALREADY_TS = "confirm_lpn_already_ts";
    /**
     * 检查托盘时的行数据  bs_lpn_stock_row
     */
    public static final String BS_LPN_STOCK_ROW = "bs_lpn_stock_row";
    /**
     * 检查物料时的行数据  wms_ts_mtrl_row
     */
    public static final String WMS_TS_MTRL_ROW = "wms_ts_mtrl_row";
    /**
     * 盘点单对应的总托盘数  should_ts_total_count
     */
    public static final String SHOULD_TS_TOTAL_COUNT = "should_ts_total_count";
    /**
     * 盘点单已盘点的托盘数  already_ts_total_count
     */
    public static final String ALREADY_TS_TOTAL_COUNT = "already_ts_total_count";
    /**
     * 盘点单未盘点的托盘数  not_ts_total_count
     */
    public static final String NOT_TS_TOTAL_COUNT = "not_ts_total_count";
    /**
     * 盘点单物料是否盘点完毕  ts_code_is_over
     */
    public static final String TS_CODE_IS_OVER = "ts_code_is_over";

    /**
     * 校验盘点单号  checkTsCode
     * @param params org_code、ts_code、ts_way
     */
    public void checkTsCode(DataRow params) {
        // The numeric flag is passed to checkHelper as it stands; this method needs org_code,
        // ts_code and ts_way present.
        checkHelper.checkParams(params,
                new String[]{"org_code","ts_code","ts_way"}, 3L);
        checkHelper.checkData("ims_org", params, 9L);

        // This filter restricts the header lookup that follows to documents whose ts_stat is 1 or
        // 2; saveTsInitByLpn treats 1 as pending and 2 as counting. Every wms_ts_hd check in this
        // class sets the filter first.
        params.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
        // The header row supplies ts_type and lp_type, which are copied onto params for later
        // steps.
        DataRow drWmsTsHd = checkHelper.checkData("wms_ts_hd", params,545L);
        // 盘点类型 ts_type 盘点方式 ts_way 盘托明细 ts_lpn_detail 盘点单 ts_hd 盘点物料 ts_mtrl
        params.setInt("ts_type", drWmsTsHd.getInt("ts_type"));
        params.setInt("lp_type", drWmsTsHd.getInt("lp_type"));
        // 盘点方式 1-物料 2-仓位 3-物料+仓位
        int tsWay = params.getInt("ts_way");
        // Maps the counting way to the mg_type values that later filter materials. ts_way 1 or 3
        // gives [1], ts_way 2 gives [2, 3], and any other value leaves the list empty.
        List<Integer> mgTypes = new ArrayList<>();
        // 物料盘点  物料+仓位盘点      查询物料类型的物料
        if (1 == tsWay || 3 == tsWay) {
            mgTypes.add(1);
        }
        // 仓位盘点   查询半成品和成品的物料
        if (2 == tsWay) {
            mgTypes.add(2);
            mgTypes.add(3);
        }

        // queryTsInitMtrlTable requires mg_types, and filterByUserMtrlPower reads it, so this
        // method has to run before either of them.
        params.setObject("mg_types", mgTypes);

        // store_code is optional here and is checked against bs_store only when a non-empty value
        // was sent.
        if (params.existsAndNotEmpty("store_code")) {
            checkHelper.checkData("bs_store", params, 17039361L);
        }
    }

    /**
     * 盘点单备货 queryTsInitMtrlTable
     */
    public DataRow queryTsInitMtrlTable(DataRow params) {
        // mg_types must already be on params, normally placed there by checkTsCode.
        checkHelper.checkParams(params,
                new String[]{"org_code","ts_code","mg_types"}, 3L);
        params.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
        DataRow wmsTsHdRow = checkHelper.checkData("wms_ts_hd", params, 545L);

        String orgCode = params.getString("org_code");
        int tsType = wmsTsHdRow.getInt("ts_type");
        DataTable tsMtrlTable = new DataTable();
        String querySql = "";
        // Cycle documents (ts_type 1) have no pallet rows to filter on in SQL, because candidate
        // pallets come from stock. Each material row is therefore scored in Java with
        // getTsTotalCountByTsCodeWithStoreMtrl.
        if (tsType == 1) {
            querySql = "select a.org_code, a.ts_code, a.seq, a.mtrl_code, a.store_code,\n" +
                    " a.sys_qty, a.ts_fact_qty, a.diff_qty, a.is_bts, a.bof_num, a.eof_num,\n" +
                    " b.mtrl_name, b.mtrl_desc, c.store_name\n" +
                    " from wms_ts_mtrl_dt a \n" +
                    "    inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
                    "    inner join bs_store c on a.org_code = c.org_code and a.store_code = c.store_code\n" +
                    "  where a.org_code = :org_code \n" +
                    "   and a.ts_code = :ts_code \n" +
                    "   and b.mg_type in (:mg_types) \n";
            // The store filter is added only for ts_way 2, so store_code must be on params in that
            // case.
            if (2 == params.getInt("ts_way")) {
                querySql += " and c.store_code = :store_code ";
            }
            tsMtrlTable = masterDaoHelper.select(querySql, params);

            // 只展示未盘点完成的物料（前50条）；盘点计数逐行查询，凑够50条即停
            List<DataRowImpl> notTsMtrlList = new ArrayList<>();
            // Each material row is passed as the params of the count method. It already carries
            // org_code, ts_code, mtrl_code and store_code from the select, and the method writes
            // NOT_TS_TOTAL_COUNT and the other counts onto the row itself. Each call runs its own
            // header check and pallet query, so the cost grows with every row visited until 50 are
            // kept.
            for (DataRowImpl drMtrl : tsMtrlTable.getRows()) {
                getTsTotalCountByTsCodeWithStoreMtrl(drMtrl);
                if (drMtrl.getLong(NOT_TS_TOTAL_COUNT) > 0) {
                    notTsMtrlList.add(drMtrl);
                    // Stops after the 50th material with outstanding pallets. Example: outstanding
                    // counts 0, 3, 0, 2 keep only the second and fourth rows.
                    if (notTsMtrlList.size() == 50) {
                        break;
                    }
                }
            }
            // The full result is replaced by the kept rows only, so fully counted materials never
            // reach the caller.
            tsMtrlTable.clearRows();
            tsMtrlTable.addRows(notTsMtrlList);
        }
        // Custom documents (ts_type 2) already have every pallet row, so the exists clause keeps
        // only materials with at least one pallet row at ts_lpn_stat 0.
        if (tsType == 2) {
            querySql = "select a.org_code, a.ts_code, a.seq, a.mtrl_code, a.store_code, \n" +
                    " a.sys_qty, a.ts_fact_qty, a.diff_qty, a.is_bts, a.bof_num, a.eof_num, \n" +
                    " b.mtrl_name, b.mtrl_desc, c.store_name \n" +
                    "    from wms_ts_mtrl_dt a \n" +
                    "    inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
                    "    inner join bs_store c on a.org_code = c.org_code and a.store_code = c.store_code\n" +
                    "  where a.org_code = :org_code \n" +
                    "   and a.ts_code = :ts_code \n" +
                    "   and b.mg_type in (:mg_types) \n" +
                    "   and exists(select 1 from wms_ts_lpn_dt x where a.org_code = x.org_code and a.ts_code = x.ts_code and a.seq = x.seq and x.ts_lpn_stat = 0) \n";

            if (2 == params.getInt("ts_way")) {
                querySql += " and c.store_code = :store_code ";
            }

            // The store restriction applies only when the user has at least one valid
            // bs_store_power row in the org. A user with no such rows is not limited by store at
            // all.
            DataRow checkParams = DataRowImpl.create();
            String userCode = requestHelper.getUser().getUserCode();
            checkParams.setInt("ref_obj_type", 1);
            checkParams.setString("is_valid", "y");
            checkParams.setString("user_code", userCode);
            checkParams.setString("org_code", orgCode);
            String queryStorePowerSql = "select 1 from bs_store_power \n" +
                    "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                    "and org_code=:org_code \n";
            if (masterDaoHelper.hasData(queryStorePowerSql, checkParams)) {
                querySql += " and exists(select 1 from bs_store_power x where x.org_code=:org_code and x.ref_obj_code=:user_code and x.ref_obj_type=1 and x.is_valid='y' and a.store_code=x.store_code) \n";
            }

            // When bsIsMtrlUserPower returns true, the query keeps only materials whose
            // user_ctl_range contains item 6. Commas are wrapped around the list so the match is
            // on whole items: ",1,6,8," matches ",6,", but ",16," does not.
            DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode).setObject("auser_ctl_item", 6);
            boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
            if (isHasMtrlPower) {
                querySql += " and exists(select 1 from bs_mtrl_user x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.user_code=:user_code and ',' || user_ctl_range || ',' like '%,6,%') \n";
            }

            // The appended clauses bind :user_code, so it is set on params before the query runs.
            params.setString("user_code", userCode);
            // Returns at most 50 rows, the same cap used by the cycle branch. If ts_type is
            // neither 1 nor 2, the empty table created above is returned.
            tsMtrlTable = masterDaoHelper.selectTop(querySql, params, 50);
        }

        // The table is stored on the same params object that is returned, so callers may read it
        // from either one.
        params.setObject(TS_MTRL_DATA_TABLE, tsMtrlTable);
        return params;
    }

    /**
     * 校验盘点Lpn  checkTsInitLpn
     */
    public void checkTsInitLpn(DataRow params) {
        // Needs org_code and ts_code. The pallet itself is identified either by lpn_qrcode or by
        // whatever keys the bs_stock lookup below reads.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code"}, 3L);
        params.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
        DataRow wmsTsHdRow = checkHelper.checkData("wms_ts_hd", params, 545L);

        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");
        // A scanned QR code is turned into an lpn first, and that lpn is checked with checkSeqLpn
        // before the stock lookup uses it.
        if (params.existsAndNotEmpty("lpn_qrcode")) {
            String lpn = bsIdQrcodeService.getLpn(params);
            params.setString("lpn", lpn);
            bsLpnCommonService.checkSeqLpn(lpn, orgCode);
        }

        String message = "";
        // The pallet's stock row is required. Its store, material, quantity and location drive
        // every later check.
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);

        // 转换库位编码
        if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
            // Copies storesub_code and storerack_code from the location onto the stock row.
            // checkLpnIsInCustomTsRange compares these values against the plan's range rows.
            DataRow storelocParams = new DataRowImpl();
            storelocParams.setString("org_code", params.getString("org_code"));
            storelocParams.setString("store_code", drLpnStock.getString("store_code"));
            storelocParams.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
            // 检查库位是否存在
            storelocParams = checkHelper.checkData("bs_storeloc", storelocParams, 1L);
            drLpnStock.setString("storesub_code", storelocParams.getString("storesub_code"));
            drLpnStock.setString("storerack_code", storelocParams.getString("storerack_code"));
        }

        String storeCode = drLpnStock.getString("store_code");
        // The store permission is always checked. The material permission is checked only when
        // params carries IS_CHECK_USER_MTRL_POWER_BY_TS = "y".
        checkUserStorePower(orgCode, storeCode);
        String mtrlCode = drLpnStock.getString("mtrl_code");
        checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

        // Location and lot are copied only when present, so values left on params by earlier calls
        // stay untouched when the pallet has none.
        if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
            params.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
        }
        if (drLpnStock.existsAndNotEmpty("lotno")) {
            params.setString("lotno", drLpnStock.getString("lotno"));
        }
        params.setNumeric("lpn_qty", drLpnStock.getNumeric("lpn_qty"));
        params.setString("mtrl_code", mtrlCode);
        params.setString("store_code", drLpnStock.getString("store_code"));
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drMtrl.getInt("mg_type"));
        // mtrl_lev and mtype_code are put on the stock row because checkLpnIsInCycleTsRange
        // compares them when tss_lp_opt is 1 or 2.
        drLpnStock.setInt("mtrl_lev", drMtrl.getInt("mtrl_lev"));
        drLpnStock.setString("mtype_code", drMtrl.getString("mtype_code"));

        // Lpn/批次/物料标头
        String lpnOrLotnoOrMtrlTip = bsService.getLpnOrLotnoOrMtrlTip(params);

        // 检查物料是否已备货
        String queryTsMtrl = "select 1 from wms_ts_mtrl_dt a where a.org_code = :org_code and a.ts_code = :ts_code and a.mtrl_code = :mtrl_code\n";
        // Set before the pallet-row query, which binds :lpn_id. The material query just before it
        // does not use it.
        params.setString("lpn_id", drLpnStock.getString("lpn_id"));
        // 物料已经备货，校验物料是否存在盘托明细
        if (masterDaoHelper.hasData(queryTsMtrl, params)) {
            String queryTsLpn = "select mtrl_code, ts_lpn_stat, fact_by, fact_date \n" +
                    "from wms_ts_lpn_dt \n" +
                    "where org_code = :org_code and ts_code = :ts_code and mtrl_code = :mtrl_code and lpn_id = :lpn_id";
            DataRow drTsLpn = masterDaoHelper.selectOne(queryTsLpn, params);
            // 存在盘托明细
            if (drTsLpn != null) {
                // The pallet is already counted (status 1). Unless the caller sent
                // CONFIRM_LPN_ALREADY_TS = "y", a ClientConfirmException keyed by that constant
                // reports who counted it and when. A repeat call with the flag set passes this
                // point.
                if (drTsLpn.getInt("ts_lpn_stat") == 1) {
                    boolean isConfirm = params.existsAndNotEmpty(CONFIRM_LPN_ALREADY_TS) &&
                            "y".equals(params.getString(CONFIRM_LPN_ALREADY_TS));
                    // 盘托状态已盘点，非二次确认，提示信息
                    if (!isConfirm) {
                        // Device counting is recognised only when swh_ts_way is 1 and a device
                        // code was sent. The message then names the device instead of the pallet
                        // tip.
                        boolean isTowerTs = params.existsAndNotEmpty("swh_ts_way") && 1 == params.getInt("swh_ts_way") && params.existsAndNotEmpty("swh_dev_code");
                        // 智能设备盘点时提示设备编码
                        if (isTowerTs) {
                            message = messageHelper.getAsFormat("wms.msg.2134", params.getString("swh_dev_code"), drTsLpn.getString("fact_by"), formatHelper.formatDateTime(drTsLpn.getDate("fact_date")));
                        } else {
                            message = messageHelper.getAsFormat("wms.msg.1950", lpnOrLotnoOrMtrlTip, drTsLpn.getString("fact_by"), formatHelper.formatDateTime(drTsLpn.getDate("fact_date")));
                        }
                        throw new ClientConfirmException(CONFIRM_LPN_ALREADY_TS, message);
                    }
                    // 已存在盘托明细，重新统计盘点进度
                    getTsTotalCountByTsCodeWithStoreMtrl(params);
                    return;
                } else {
                    // A pallet row that is not yet counted also belongs to this document, so it
                    // takes the same early return. A listed material with no row for this pallet
                    // falls through to the checks below.
                    getTsTotalCountByTsCodeWithStoreMtrl(params);
                    return;
                }
            }
        }

        // 判断该托是否被其它盘点单的盘点锁锁定
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("aorg_code", params.getString("org_code"));
        checkParams.setString("alpn_id", params.getString("lpn_id"));
        DataRow checkLpnIsTsLock = wmsTsHdCustomService.getLpnLockInfo(checkParams);
        if ("y".equals(checkLpnIsTsLock.getString("is_lock")) && !tsCode.equals(checkLpnIsTsLock.getString("ts_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1951", lpnOrLotnoOrMtrlTip, checkLpnIsTsLock.getString("ts_code"), formatHelper.formatDateTime(checkLpnIsTsLock.getDate("ts_lock_date"))));
        }

        // The range checks and getCycleTsLpnStockTable read tss_code and tss_lp_opt from params,
        // so both are copied from the header here.
        String tssCode = wmsTsHdRow.getString("tss_code");
        params.setString("tss_code", tssCode);
        params.setInt("tss_lp_opt", wmsTsHdRow.getInt("tss_lp_opt"));

        // 盘点类型 1-循环盘点 2-自定义盘点
        int tsType = wmsTsHdRow.getInt("ts_type");
        // Any ts_type other than 1 is checked against the custom range rows.
        if (tsType != 1) { // 自定义盘点
            checkLpnIsInCustomTsRange(params, drLpnStock);
        } else {
            // 校验Lpn是否已在进行中的盘点单
            String queryTsLpn = "select 1 \n" +
                    "from wms_ts_lpn_dt \n" +
                    "left join wms_ts_hd on wms_ts_hd.org_code = wms_ts_lpn_dt.org_code and wms_ts_hd.ts_code = wms_ts_lpn_dt.ts_code \n" +
                    "where wms_ts_lpn_dt.org_code = :org_code and wms_ts_lpn_dt.lpn_id = :lpn_id and wms_ts_hd.ts_stat in (1,2) ";
            if (masterDaoHelper.hasData(queryTsLpn, params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1952", lpnOrLotnoOrMtrlTip, tsCode));
            }

            // 盘点时判断是否在循环盘点盘点计划匹配
            checkLpnIsInCycleTsRange(params, drLpnStock);
        }

        // Reached only by a new pallet that passed every check. It fills the should/already/not
        // counts and the pallet table for the caller.
        getTsTotalCountByTsCodeWithStoreMtrl(params);
    }

    /**
     * 检查用户仓库权限
     * @param orgCode 组织编码
     * @param storeCode 仓库编码
     */
    public void checkUserStorePower(String orgCode, String storeCode) {
        // Passes org, store and the current user's code to bsService.bsCheckUserStorePower, which
        // does the permission check.
        DataRow powerParams = DataRowImpl.create();
        powerParams.setString("org_code", orgCode);
        powerParams.setString("store_code", storeCode);
        powerParams.setString("user_code", requestHelper.getUser().getUserCode());

        bsService.bsCheckUserStorePower(powerParams);
    }

    /**
     * 检查用户物料权限，参数is_check_user_mtrl_power_by_ts为y时才检查
     * @param params     包含组织编码及是否检查物料权限的参数
     * @param mtrlCodes 物料编码
     */
    public void checkUserMtrlPower(DataRow params, List<String> mtrlCodes) {
        // 是否启用物料权限
        boolean isCheckMtrlPower = params.existsAndNotEmpty(IS_CHECK_USER_MTRL_POWER_BY_TS) &&
                "y".equals(params.getString(IS_CHECK_USER_MTRL_POWER_BY_TS));
        // When the check runs, control item 6 is sent; the SQL filters in this class match the
        // same item in user_ctl_range.
        if (isCheckMtrlPower) {
            DataRow powerParams = DataRowImpl.create();
            powerParams.setString("aorg_code", params.getString("org_code"));
            powerParams.setObject("amtrl_codes", mtrlCodes);
            powerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            powerParams.setObject("auser_ctl_item", 6);
            bsService.bsCheckMtrlUserPower(powerParams);
        }
    }

    /**
     * 通过用户的物料权限过滤数据列表（保留有权限的物料数据）
     * @param params    包含用户的参数
     * @param srcDataTable 物料编码列mtrl_code
     */
    public void filterByUserMtrlPower(DataRow params, DataTable srcDataTable) {
        // Removes from srcDataTable, in place, every row whose material the current user may not
        // use, and fails when no row is left.
        String message = "";
        String userCode = requestHelper.getUser().getUserCode();
        // An empty input fails with wms.msg.0050 before any permission lookup.
        if (srcDataTable.isEmpty()) {
            message = messageHelper.get("wms.msg.0050");
            throw new BusinessException(message);
        }

        // Material codes are made distinct, so each code is sent to the permission lookup once,
        // however many rows share it.
        List<String> mtrlCodes = srcDataTable.stream().map(dataRow -> dataRow.getString("mtrl_code")).distinct().collect(Collectors.toList());
        DataRow queryParams = DataRowImpl.create()
                .setString("aorg_code", params.getString("org_code"))
                .setObject("amtrl_codes", mtrlCodes)
                .setString("auser_code", userCode)
                .setObject("auser_ctl_item", 6);
        DataTable dsMtrlPower = bsService.bsGetMtrlUserPower(queryParams);

        // 移除用户无物料权限的数据
        Iterator<DataRowImpl> it = srcDataTable.iterator();
        // A row stays only if some permission row has its mtrl_code and a power_tag other than 2.
        // A material missing from dsMtrlPower is removed, and so is one whose only rows have
        // power_tag 2.
        while (it.hasNext()) {
            String mtrlCode = it.next().getString("mtrl_code");
            boolean hasPower = dsMtrlPower.stream().anyMatch(drMtrlPower -> mtrlCode.equals(drMtrlPower.getString("mtrl_code")) && 2 != drMtrlPower.getInt("power_tag"));
            if (!hasPower) {
                it.remove();
            }
        }
        // 删除所有的物料代表用户无权限
        if (srcDataTable.isEmpty()) {
            String ctlTip = columnMapHelper.getColumnValueName("user_ctl_range", 6);
            if (params.existsAndNotEmpty("storeloc_code")) {
                message = messageHelper.getAsFormat("wms.msg.2125", userCode, checkHelper.getColumnNameAndValue(params, "storeloc_code"), ctlTip);
            } else if (params.existsAndNotEmpty("pack_lpn")) {
                message = messageHelper.getAsFormat("wms.msg.2125", userCode, checkHelper.getColumnNameAndValue(params, "pack_lpn"), ctlTip);
            } else {
                // ts_code and mg_types are required only in this fallback, because the message is
                // built from them.
                checkHelper.checkParams(params, new String[]{"ts_code", "mg_types"}, 3L);
                String mgTip = columnMapHelper.getColumnValueName("mg_type", 1);
                List<Integer> mgTypes = params.getObject("mg_types", List.class);
                // mg_types that contain 2 (set by checkTsCode for ts_way 2) switch the group tip
                // to message bs.msg.2057.
                if (mgTypes.contains(2)) {
                    mgTip = messageHelper.get("bs.msg.2057");
                }
                message = messageHelper.getAsFormat("wms.msg.2124", userCode, params.getString("ts_code"), mgTip, ctlTip);
            }
            throw new BusinessException(message);
        }
    }

    /**
     * 校验盘点数量（非暴力模式）或盘点托数（暴力模式）
     */
    public void checkTsInitQtyAndCount(DataRow params) {
        // Checks the count before saving. Rude mode compares a pallet count with the expected
        // number; normal mode checks one pallet's quantity against a ceiling.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code", "lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String message = "";

        // Rude mode is on only when rude_model is exactly "y".
        boolean isRudeTs = params.exists("rude_model") && "y".equals((params.getString("rude_model")));
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);
        String lpnId = bsLpnStockRow.getString("lpn_id");
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        params.setString("lpn_id", lpnId);
        params.setString("mtrl_code", mtrlCode);
        params.setString("store_code", bsLpnStockRow.getString("store_code"));
        // The two columns are cleared first, so a pallet without a location carries nulls. With a
        // location, they are refilled from bs_storeloc.
        bsLpnStockRow.setNull("storesub_code", "storerack_code");
        if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
            params.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
            // 检查库位是否存在
            DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 1L);
            bsLpnStockRow.setString("storesub_code", bsStorelocRow.getString("storesub_code"));
            bsLpnStockRow.setString("storerack_code", bsStorelocRow.getString("storerack_code"));
        }

        params.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
        checkHelper.checkData("wms_ts_hd", params, 545L);
        // ts_count must be a number between 0 and DbConstants.INT_MAX_VALUE. The count method then
        // supplies SHOULD_TS_TOTAL_COUNT and leaves TS_LPN_DATA_TABLE on params, which the
        // rude-mode save needs.
        if (isRudeTs) { //选择盘点数量，暴力模式
            checkHelper.checkParams(params, "ts_count", 3L);
            checkHelper.checkNumberDataRow(params, "ts_count", "wms.msg.0242",
                    4096L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);

            // 传入的盘点托数须与实际应盘托数一致
            getTsTotalCountByTsCodeWithStoreMtrl(params);
            // The pallet count must match exactly. Example: if 12 pallets are expected and 11 are
            // entered, wms.msg.0250 is thrown.
            if (params.getLong("ts_count") != params.getLong(SHOULD_TS_TOTAL_COUNT)) {
                message = messageHelper.getAsFormat("wms.msg.0250", params.getInt("ts_count"));
                throw new BusinessException(message);
            }
        } else { // 手动输入数量，非暴力模式
            // ts_qty must lie between 0 and DbConstants.AMOUNT_MAX_VALUE before the ceiling check
            // below.
            checkHelper.checkParams(params, "ts_qty", 3L);
            checkHelper.checkNumberDataRow(params, "ts_qty", "wms.msg.0241",
                    4096L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE);
            BigDecimal tsQty = params.getNumeric("ts_qty");

            // bsp072 is a multiplier, and values of 0 or below are raised to 1 so the ceiling
            // never becomes zero from it.
            int bsp072 = bsOrgPrmService.getInt(orgCode, "bsp072", true);
            if (bsp072 <= 0) {
                bsp072 = 1;
            }
            // bsp073 picks the base quantity. 1 uses pack_qty, or max(init_lqty, lpn_qty) when
            // pack_qty is 0 or below. 2 uses init_lqty. 3 uses pack_qty when positive, else
            // init_lqty. Any other value leaves the base at zero, so every positive quantity
            // fails.
            int bsp073 = bsOrgPrmService.getInt(orgCode, "bsp073", true);
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            BigDecimal packQty = bsMtrlRow.getNumeric("pack_qty");
            BigDecimal baseTsQty = BigDecimal.ZERO;
            if (bsp073 == 1) {
                baseTsQty = packQty;
                if (NumberUtils.lessEqual(baseTsQty, BigDecimal.ZERO)) {
                    baseTsQty = NumberUtils.max(bsLpnStockRow.getNumeric("init_lqty"), bsLpnStockRow.getNumeric("lpn_qty"));
                }
            }
            if (bsp073 == 2) {
                baseTsQty = bsLpnStockRow.getNumeric("init_lqty");
            }
            if (bsp073 == 3) {
                if (NumberUtils.greater(packQty, BigDecimal.ZERO)) {
                    baseTsQty = packQty;
                } else {
                    baseTsQty = bsLpnStockRow.getNumeric("init_lqty");
                }
            }
            // Ceiling = base × bsp072. Example: pack_qty 100 and bsp072 2 give 200. Then 200
            // passes and 250 fails, because the test is strictly greater-than.
            BigDecimal tsMaxQty = NumberUtils.multiply(baseTsQty, BigDecimal.valueOf(bsp072));
            if (NumberUtils.greater(tsQty, tsMaxQty)) {
                message = messageHelper.getAsFormat("wms.msg.0251", params.getString("ts_qty"), tsMaxQty.stripTrailingZeros().toPlainString());
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 当前物料盘点完毕后，判断盘点单是否全部盘点完毕
     */
    public void getNextMtrlByEnd(DataRow params) {
        // All five keys are required because the count method and queryTsInitMtrlTable both run
        // from here.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code", "mg_types", "mtrl_code", "store_code"}, 3L);

        // Defaults to "n"; it becomes "y" only when no material with outstanding pallets remains.
        params.setString(TS_CODE_IS_OVER, "n");
        getTsTotalCountByTsCodeWithStoreMtrl(params);
        // Keeps the finished material's code under history_mtrl_code.
        params.setString("history_mtrl_code", params.getString("mtrl_code"));

        // 当前物料已盘完，检查是否还有未盘点的物料
        if (params.getLong(NOT_TS_TOTAL_COUNT) == 0) {
            queryTsInitMtrlTable(params);
            DataTable dsTsMtrl = params.getObject(TS_MTRL_DATA_TABLE, DataTable.class);
            if (dsTsMtrl.isEmpty()) {
                params.setString(TS_CODE_IS_OVER, "y");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {
        // Each call re-reads the header and rebuilds the pallet table, so the counts always
        // reflect the current rows in the database.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code", "mtrl_code", "store_code"}, 3L);
        params.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
        DataRow drWmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L);

        DataTable tsLpnStockTable = new DataTable();
        long shouldTsTotalCount = 0;
        long alreadyTsTotalCount = 0;
        long notTsTotalCount = 0;

        int tsType = drWmsTsHd.getInt("ts_type");
        // ts_type is written back to params so later steps can branch on it without another header
        // read.
        params.setInt("ts_type", tsType);
        // Cycle documents draw their pallets from the union query, using the plan code and the
        // range option on the header.
        if (tsType == 1) { // 循环盘点
            // 1-物料等级 2-物料类型 3-客户
            params.setInt("tss_lp_opt", drWmsTsHd.getInt("tss_lp_opt"));
            params.setString("tss_code", drWmsTsHd.getString("tss_code"));
            tsLpnStockTable = getCycleTsLpnStockTable(params);
        }
        // Custom documents use only their own pallet rows. Any other ts_type leaves the table
        // empty, so all three counts are 0.
        if (tsType == 2) { // 自定义盘点
            tsLpnStockTable = getCustomTsLpnStockTable(params);
        }

        // Should = every row in the table; not = rows at ts_lpn_stat 0; already = the difference.
        // Example: 10 rows with 4 at status 0 give should 10, not 4, already 6. Cycle candidates
        // taken from stock always carry status 0.
        shouldTsTotalCount = tsLpnStockTable.size();
        List<DataRowImpl> notTsList = tsLpnStockTable.stream().filter(tsLpnRow -> tsLpnRow.getInt("ts_lpn_stat") == 0).collect(Collectors.toList());
        // 未盘点
        notTsTotalCount = notTsList.size();
        // 已盘点 = 应盘点-未盘点
        alreadyTsTotalCount = shouldTsTotalCount - notTsTotalCount;

        // 取未盘点的前3个库位
        String storelocCodes = notTsList.stream().filter(dataRow -> dataRow.existsAndNotEmpty("storeloc_code")).map(dataRow -> dataRow.getString("storerack_code") + "/" + dataRow.getString("storeloc_code")).distinct().sorted().limit(3).collect(Collectors.joining(","));
        // 属性填写反馈数据
        params.setLong(SHOULD_TS_TOTAL_COUNT, shouldTsTotalCount);
        params.setLong(ALREADY_TS_TOTAL_COUNT, alreadyTsTotalCount);
        params.setLong(NOT_TS_TOTAL_COUNT, notTsTotalCount);
        params.setString("storeloc_codes", storelocCodes);
        // The full table is kept on params because the rude-mode save writes one row per entry
        // from it.
        params.setObject(TS_LPN_DATA_TABLE, tsLpnStockTable);

        // The material details are refreshed on params, and the optional material permission check
        // runs on every count.
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drMtrl.getInt("mg_type"));
        checkUserMtrlPower(params, Collections.singletonList(drMtrl.getString("mtrl_code")));
    }

    /**
     * 保存盘点Lpn
     * @param params 组织编码、盘点单号，以及托盘、盘点数量或暴力模式等参数
     */
    @MasterTransactional
    public void saveTsInitByLpn(DataRow params) {
        // Runs inside @MasterTransactional. Every insert, update and log row below is written by
        // the same call.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code"}, 3L);

        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");

        // When confirm_rude_ts is "y", the method returns before any read or write.
        if (params.exists("confirm_rude_ts") && "y".equals(params.getString("confirm_rude_ts"))) {
            return;
        }
        boolean isRudeTs = params.exists("rude_model") && "y".equals(params.getString("rude_model"));
        // 已传入托盘库存行则直接使用，否则校验查询
        DataRow drBsLpnStock = new DataRowImpl();
        // A stock row passed under BS_LPN_STOCK_ROW is used as it is, skipping the lookup.
        // Location columns are still filled onto that row below.
        if (params.existsAndNotEmpty(BS_LPN_STOCK_ROW)) {
            drBsLpnStock = params.getObject(BS_LPN_STOCK_ROW, DataRow.class);
        } else {
            drBsLpnStock = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);
        }
        params.setString("mtrl_code", drBsLpnStock.getString("mtrl_code"));
        params.setString("store_code", drBsLpnStock.getString("store_code"));
        // 有库位就获取仓位
        if (drBsLpnStock.existsAndNotEmpty("storeloc_code")) {
            params.setString("storeloc_code", drBsLpnStock.getString("storeloc_code"));
            // 检查库位是否存在
            DataRow drBsStoreloc = checkHelper.checkData("bs_storeloc", params, 1L);
            drBsLpnStock.setString("storesub_code", drBsStoreloc.getString("storesub_code"));
            drBsLpnStock.setString("storerack_code", drBsStoreloc.getString("storerack_code"));
        }

        // 有备货数据，直接使用参数，否则校验查询
        DataRow wmsTsHd = new DataRowImpl();
        // A row passed under WMS_TS_MTRL_ROW takes the place of the header row, so it must carry
        // ts_type and ts_stat.
        if (params.existsAndNotEmpty(WMS_TS_MTRL_ROW)) {
            wmsTsHd = params.getObject(WMS_TS_MTRL_ROW, DataRow.class);
        } else {
            params.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
            wmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L);
        }
        int tsType = wmsTsHd.getInt("ts_type");
        params.setInt("ts_type", tsType);

        // 待盘点更新为盘点中
        if (wmsTsHd.getInt("ts_stat") == 1) {
            DataRow updateRow = new DataRowImpl();
            updateRow.setString("old_org_code", orgCode);
            updateRow.setString("old_ts_code", tsCode);
            updateRow.setInt("old_ts_stat", wmsTsHd.getInt("ts_stat"));
            updateRow.setInt("ts_stat", 2);
            masterDaoHelper.updateTable("wms_ts_hd", updateRow);

            // ims日志记录
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "m");
            logRow.setObject("log_data", updateRow);
            logRow.setString("doc_code", tsCode);
            masterDaoHelper.insertImsLog(logRow);
        }

        // 检查物料备货数据
        String queryTsMtrl = "select org_code, ts_code, seq, mtrl_code, store_code, sys_qty, ts_fact_qty, diff_qty, \n" +
                "is_bts, bof_num, eof_num \n" +
                "from wms_ts_mtrl_dt where org_code = :org_code and ts_code = :ts_code and store_code = :store_code and mtrl_code = :mtrl_code ";
        // Looks up the material row by document, store and material. The seq found here links
        // every pallet row written for this material.
        DataRow wmsTsMtrlDtRow = masterDaoHelper.selectOne(queryTsMtrl, params);
        // A pallet of a material that is not yet listed adds a material row. Its seq is the
        // document's current maximum + 1 (max 7 gives 8), with zero quantities and is_bts "y".
        if (wmsTsMtrlDtRow == null) { // 待盘点数据不存在此物料，添加待盘点物料
            DataRow drMaxSeq = masterDaoHelper.selectOne(" select max(seq) seq from wms_ts_mtrl_dt where org_code = :org_code and ts_code = :ts_code ", params);
            long seq = drMaxSeq.getLong("seq") + 1;

            DataRow updatedTsMtrlRow = new DataRowImpl();
            updatedTsMtrlRow.setObject("org_code", orgCode);
            updatedTsMtrlRow.setObject("ts_code", tsCode);
            updatedTsMtrlRow.setObject("mtrl_code", params.getObject("mtrl_code"));
            updatedTsMtrlRow.setObject("store_code", params.getObject("store_code"));
            updatedTsMtrlRow.setObject("seq", seq);
            updatedTsMtrlRow.setString("is_bts", "y");

            updatedTsMtrlRow.setNumeric("bof_num", BigDecimal.ONE);
            updatedTsMtrlRow.setNumeric("eof_num", BigDecimal.ONE);

            updatedTsMtrlRow.setNumeric("sys_qty", BigDecimal.ZERO);
            updatedTsMtrlRow.setNumeric("ts_fact_qty", BigDecimal.ZERO);
            updatedTsMtrlRow.setNumeric("diff_qty", BigDecimal.ZERO);

            masterDaoHelper.insertTable("wms_ts_mtrl_dt", updatedTsMtrlRow);
            // The new row stands in for the lookup result. Its seq feeds the pallet save, and
            // since its is_bts is "y" the update at the end is skipped.
            wmsTsMtrlDtRow = updatedTsMtrlRow;
        }

        // 暴力模式
        if (isRudeTs) {
            DataTable tsLpnStockTable = params.getObject(TS_LPN_DATA_TABLE, DataTable.class);
            batchUpdateTsLpnDtForRudeTs(params, wmsTsMtrlDtRow.getLong("seq"), tsLpnStockTable);
        } else {
            String lpnId = drBsLpnStock.getString("lpn_id");
            params.setString("lpn_id", lpnId);
            saveWmsTsLpnDtForNotRude(params, drBsLpnStock, wmsTsMtrlDtRow.getLong("seq"));
        }
        // 初始盘点物料更新 is_bts = 'y'
        if ("n".equals(wmsTsMtrlDtRow.getString("is_bts"))) {
            DataRow updatedTsMtrlRow = new DataRowImpl();
            updatedTsMtrlRow.setObject("old_org_code", orgCode);
            updatedTsMtrlRow.setObject("old_ts_code", tsCode);
            updatedTsMtrlRow.setObject("old_mtrl_code", wmsTsMtrlDtRow.getObject("mtrl_code"));
            updatedTsMtrlRow.setObject("old_store_code", wmsTsMtrlDtRow.getObject("store_code"));
            updatedTsMtrlRow.setObject("old_seq", wmsTsMtrlDtRow.getObject("seq"));
            updatedTsMtrlRow.setObject("old_is_bts", wmsTsMtrlDtRow.getObject("is_bts"));

            updatedTsMtrlRow.setString("is_bts", "y");
            masterDaoHelper.updateTable("wms_ts_mtrl_dt", updatedTsMtrlRow);
        }
    }

    /**
     * 保存(新增/更新)wms_ts_lpn_dt
     * @param params       必输参数：org_code、ts_code、ts_type、ts_qty
     * @param drLpnStock 托盘库存数据
     * @param mtrlSeq    主表序号
     */
    private void saveWmsTsLpnDtForNotRude(DataRow params, DataRow drLpnStock, long mtrlSeq) {
        // ts_qty is checked separately in each branch below; ts_type chooses the lock rules at the
        // end.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code", "ts_type"}, 3L);

        String userCode = requestHelper.getUser().getUserCode();
        Date currentDate = masterDaoHelper.getServerDateTime();

        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");
        // The log document code falls back to the pallet id when no lpn was sent. With mg_type
        // present, getDocCodeByMgType picks lpn, material or lot instead.
        String lpn = params.existsAndNotEmpty("lpn") ? params.getString("lpn") : drLpnStock.getString("lpn_id");
        String docCode = params.existsAndNotEmpty("mg_type") ? getDocCodeByMgType(params) : lpn;
        int tsType = params.getInt("ts_type");

        String lpnId = drLpnStock.getString("lpn_id");
        params.setString("lpn_id", lpnId);
        // A null result means the pallet has no row in this document yet, so the branch below
        // inserts one. Otherwise the existing row is updated.
        DataRow drWmsTsLpnDt = checkHelper.checkData("wms_ts_lpn_dt", params, 0L);
        // 查询原盘点锁
        String queryTsLock = "select ts_lock_id from wms_ts_lock where lpn_id = :lpn_id";
        // The lock is looked up by lpn_id alone, so a lock held by any document counts as
        // existing.
        DataRow wmsTsLockRow = masterDaoHelper.selectOne(queryTsLock, params);
        // The new row takes its system quantity from lpn_qty and the count from ts_qty. diff =
        // fact − sys, so a system 100 and a count of 96 give -4. Status 1, model 1 and is_post "n"
        // mark a normal first count.
        if (drWmsTsLpnDt == null) {
            drWmsTsLpnDt = new DataRowImpl();
            drWmsTsLpnDt.setString("org_code", orgCode);
            drWmsTsLpnDt.setString("ts_code", tsCode);
            drWmsTsLpnDt.setString("lpn_id", drLpnStock.getString("lpn_id"));
            drWmsTsLpnDt.setLong("seq", mtrlSeq);

            drWmsTsLpnDt.setString("org_code", orgCode);
            drWmsTsLpnDt.setString("lpn", drLpnStock.getString("lpn"));
            drWmsTsLpnDt.setString("mtrl_code", drLpnStock.getString("mtrl_code"));
            drWmsTsLpnDt.setString("store_code", drLpnStock.getString("store_code"));

            BsUtils.setColumnCodeAndValueFromRow(drWmsTsLpnDt, drLpnStock,
                    "storesub_code", "storerack_code", "storeloc_code", "erp_lotno", "sku_code");

            // 系统数量
            drWmsTsLpnDt.setNumeric("sys_qty", drLpnStock.getNumeric("lpn_qty"));
            // 实盘数量
            checkHelper.checkParams(params, "ts_qty", 3L);
            // 初始盘点数量赋值
            drWmsTsLpnDt.setNumeric("fact_qty", params.getNumeric("ts_qty"));
            // 初始盘点人员、盘点时间
            drWmsTsLpnDt.setString("fact_by", userCode);
            drWmsTsLpnDt.setDate("fact_date", currentDate);
            // 初始盘点差异数量 = 实盘数量 - 系统数量
            drWmsTsLpnDt.setNumeric("diff_qty", drWmsTsLpnDt.getNumeric("fact_qty").subtract(drWmsTsLpnDt.getNumeric("sys_qty")));

            drWmsTsLpnDt.setInt("ts_lpn_stat", 1);
            drWmsTsLpnDt.setInt("ts_lpn_model", 1);
            drWmsTsLpnDt.setString("is_post", "n");

            masterDaoHelper.insertTable("wms_ts_lpn_dt", drWmsTsLpnDt);

            // ims日志记录
            DataRow imsLog = new DataRowImpl();
            imsLog.setString("log_type", "a");
            imsLog.setObject("log_data", drWmsTsLpnDt);
            imsLog.setString("doc_code", docCode);
            masterDaoHelper.insertImsLog(imsLog);

            // For custom documents, a lock is added on the first insert only when org parameter
            // bsp070 is 2 and the pallet has no lock yet.
            int bsp070 = bsOrgPrmService.getInt(orgCode, "bsp070", true); // 盘点锁参数
            if (tsType == 2 && bsp070 == 2 && wmsTsLockRow == null) {
                wmsTsLockRow = new DataRowImpl();
                wmsTsLockRow.setString("ts_lock_id", uuidHelper.next());
                wmsTsLockRow.setString("org_code", orgCode);
                wmsTsLockRow.setString("ts_code", tsCode);
                wmsTsLockRow.setString("lpn_id", lpnId);
                masterDaoHelper.insertTable("wms_ts_lock", wmsTsLockRow);
            }

        } else {
            // 记录原来数据
            DataRow updatedTsLpnRow = new DataRowImpl();
            updatedTsLpnRow.setObject("old_org_code", orgCode);
            updatedTsLpnRow.setObject("old_ts_code", tsCode);
            updatedTsLpnRow.setObject("old_lpn_id", lpnId);

            // 当前盘点数量
            updatedTsLpnRow.setObject("old_fact_qty", drWmsTsLpnDt.getObject("fact_qty"));
            updatedTsLpnRow.setObject("old_diff_qty", drWmsTsLpnDt.getObject("diff_qty"));

            // 原始盘点模式 1,2
            updatedTsLpnRow.setObject("old_ts_lpn_model", drWmsTsLpnDt.getObject("ts_lpn_model"));
            // 更新盘点状态
            updatedTsLpnRow.setObject("old_ts_lpn_stat", drWmsTsLpnDt.getObject("ts_lpn_stat"));
            // 盘点人
            updatedTsLpnRow.setObject("old_fact_by", drWmsTsLpnDt.getObject("fact_by"));
            // 盘点时间
            updatedTsLpnRow.setObject("old_fact_Date", drWmsTsLpnDt.getObject("fact_date"));
            checkHelper.checkParams(params, "ts_qty", 3L);
            // 初始盘点数量赋值
            updatedTsLpnRow.setNumeric("fact_qty", params.getNumeric("ts_qty"));
            // 初始盘点人员、盘点时间
            updatedTsLpnRow.setString("fact_by", userCode);
            updatedTsLpnRow.setDate("fact_date", currentDate);
            // 未复盘时重新计算差异数量，否则不调整
            if (drWmsTsLpnDt.existsAndIsEmpty("snd_fact_by")) {
                updatedTsLpnRow.setNumeric("diff_qty", NumberUtils.subtract(updatedTsLpnRow.getNumeric("fact_qty"), drWmsTsLpnDt.getNumeric("sys_qty")));
            }
            updatedTsLpnRow.setInt("ts_lpn_stat", 1);
            updatedTsLpnRow.setInt("ts_lpn_model", 1);
            masterDaoHelper.updateTable("wms_ts_lpn_dt", updatedTsLpnRow);

            // The new values are merged into the loaded row so the lock step below reads the new
            // diff_qty, or the kept one when it was not recomputed.
            drWmsTsLpnDt.addAll(updatedTsLpnRow);

            // ims日志记录
            DataRow imsLog = new DataRowImpl();
            imsLog.setString("log_type", "m");
            imsLog.setObject("log_data", updatedTsLpnRow);
            imsLog.setString("doc_code", docCode);
            masterDaoHelper.insertImsLog(imsLog);
        }

        // 循环盘点：按差异数量删除或新增盘点锁
        if (1 == tsType) {
            BigDecimal diffQty = drWmsTsLpnDt.getNumeric("diff_qty");
            // 差异数量为0 -> 删除锁
            if (NumberUtils.equal(diffQty, BigDecimal.ZERO) && wmsTsLockRow != null) {
                DataRow deleteTsLockRow = new DataRowImpl();
                deleteTsLockRow.setObject("old_ts_lock_id", wmsTsLockRow.getObject("ts_lock_id"));
                masterDaoHelper.deleteTable("wms_ts_lock", deleteTsLockRow);
            }
            // 差异数量不为0 -> 新增锁
            if (NumberUtils.notEqual(diffQty, BigDecimal.ZERO) && wmsTsLockRow == null) {
                wmsTsLockRow = new DataRowImpl();
                wmsTsLockRow.setString("ts_lock_id", uuidHelper.next());
                wmsTsLockRow.setString("org_code", orgCode);
                wmsTsLockRow.setString("ts_code", tsCode);
                wmsTsLockRow.setString("lpn_id", lpnId);
                masterDaoHelper.insertTable("wms_ts_lock", wmsTsLockRow);
            }
        }
    }

    /**
     * 暴力盘点，更新所有托盘
     * @param params      包含操作人信息和盘点参数
     * @param mtrlSeq   物料序号
     * @param dsTsLpnStock 批量保存wms_ts_lpn_dt
     */
    private void batchUpdateTsLpnDtForRudeTs(DataRow params, long mtrlSeq, DataTable dsTsLpnStock) {
        // Writes one pallet row per table entry in rude mode. Rows are collected in memory and
        // flushed in batches of BATCH_COUNT, and each row has its own log row.
        checkHelper.checkParams(params,
                new String[]{"org_code", "ts_code", "ts_type", "mtrl_code"}, 3L);
        int tsType = params.getInt("ts_type");

        long updateCount = 0;
        long insertCount = 0;

        List<DataRow> insertWmsTsLpnDtList = new ArrayList<>(16);
        List<DataRow> insertImsLogList = new ArrayList<>(16);
        List<DataRow> updateWmsTsLpnDtList = new ArrayList<>(16);
        List<DataRow> updateImsLogList = new ArrayList<>(16);

        // In a cycle table, rows that come from this document have a ts_code and are updated.
        // Stock candidates have a null ts_code and are inserted under mtrlSeq.
        if (1 == tsType) {
            for (int i = 0; i < dsTsLpnStock.size(); i++) {
                DataRow drTsLpnDt = dsTsLpnStock.get(i);

                if (drTsLpnDt.existsAndNotEmpty("ts_code")) {
                    setUpdateWmsTsLpnDtDataForRude(params, drTsLpnDt, updateWmsTsLpnDtList, updateImsLogList);

                    // Each list is flushed together with its log list once it reaches BATCH_COUNT,
                    // and both are cleared so that no row is written twice.
                    if (++updateCount >= BATCH_COUNT) {
                        masterDaoHelper.updateTable("wms_ts_lpn_dt", updateWmsTsLpnDtList);
                        masterDaoHelper.insertImsLog(updateImsLogList);

                        updateCount = 0;
                        updateWmsTsLpnDtList.clear();
                        updateImsLogList.clear();
                    }
                } else {
                    setInsertWmsTsLpnDtDataForRude(params, drTsLpnDt, insertWmsTsLpnDtList, insertImsLogList, mtrlSeq);

                    if (++insertCount >= BATCH_COUNT) {
                        masterDaoHelper.insertTable("wms_ts_lpn_dt", insertWmsTsLpnDtList);
                        masterDaoHelper.insertImsLog(insertImsLogList);

                        insertCount = 0;
                        insertWmsTsLpnDtList.clear();
                        insertImsLogList.clear();
                    }
                }
            }
        } else {
            for (int i = 0; i < dsTsLpnStock.size(); i++) {
                DataRow drTsLpnDt = dsTsLpnStock.get(i);
                setUpdateWmsTsLpnDtDataForRude(params, drTsLpnDt, updateWmsTsLpnDtList, updateImsLogList);

                if (++updateCount >= BATCH_COUNT) {
                    masterDaoHelper.updateTable("wms_ts_lpn_dt", updateWmsTsLpnDtList);
                    masterDaoHelper.insertImsLog(updateImsLogList);

                    updateCount = 0L;
                    updateWmsTsLpnDtList.clear();
                    updateImsLogList.clear();
                }
            }
        }

        // Writes whatever is left after the last full batch; a remainder of zero skips the call.
        if (updateCount > 0) {
            masterDaoHelper.updateTable("wms_ts_lpn_dt", updateWmsTsLpnDtList);
            masterDaoHelper.insertImsLog(updateImsLogList);
        }
        if (insertCount > 0) {
            masterDaoHelper.insertTable("wms_ts_lpn_dt", insertWmsTsLpnDtList);
            masterDaoHelper.insertImsLog(insertImsLogList);
        }

        // After the cycle writes, locks are deleted for pallets of this document, material and seq
        // whose difference is 0. Rude counts give 0 unless a second count kept an older
        // difference.
        if (1 == tsType) {
            // 删除差异数量为0的盘点锁
            String deleteSql = "delete from wms_ts_lock a \n" +
                    "where exists ( \n" +
                    "select 1 from wms_ts_lpn_dt x \n" +
                    "where x.lpn_id = a.lpn_id \n" +
                    " and x.diff_qty = 0 \n" +
                    " and x.org_code = :org_code \n" +
                    " and x.ts_code = :ts_code \n" +
                    " and x.mtrl_code = :mtrl_code \n" +
                    " and x.seq = :mtrl_seq \n" +
                    ")";
            DataRow deleteParams = new DataRowImpl();
            deleteParams.addAll(params, "org_code", "ts_code", "mtrl_code");
            deleteParams.setObject("mtrl_seq", mtrlSeq);
            masterDaoHelper.update(deleteSql, deleteParams);
        }
    }

    /**
     * 设置暴力盘点数据模式下需修改的wms_ts_lpn_dt批量更新数据  setUpdateWmsTsLpnDtDataForRude
     */
    private void setUpdateWmsTsLpnDtDataForRude(DataRow params, DataRow drTsLpnDt, List<DataRow> updateWmsTsLpnDtList, List<DataRow> updateImsLogList) {
        // Server time is fetched per row, so rows in one batch may carry slightly different
        // fact_date values.
        String userCode = requestHelper.getUser().getUserCode();
        Date currentDate = masterDaoHelper.getServerDateTime();
        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");

        // 修改原数据
        DataRow updateTsLpnDt = new DataRowImpl();
        updateTsLpnDt.setObject("old_org_code", orgCode);
        updateTsLpnDt.setObject("old_ts_code", tsCode);
        updateTsLpnDt.setObject("old_lpn_id", drTsLpnDt.getObject("lpn_id"));
        updateTsLpnDt.setObject("old_fact_qty", drTsLpnDt.getObject("fact_qty"));
        updateTsLpnDt.setObject("old_fact_by", drTsLpnDt.getObject("fact_by"));
        updateTsLpnDt.setObject("old_fact_date", drTsLpnDt.getObject("fact_date"));
        updateTsLpnDt.setObject("old_diff_qty", drTsLpnDt.getObject("diff_qty"));
        updateTsLpnDt.setObject("old_ts_lpn_model", drTsLpnDt.getObject("ts_lpn_model"));
        updateTsLpnDt.setObject("old_ts_lpn_stat", drTsLpnDt.getObject("ts_lpn_stat"));

        // 重新计算盘点数量：初盘盘点数量<-系统数量
        updateTsLpnDt.setNumeric("fact_qty", drTsLpnDt.getNumeric("sys_qty"));
        updateTsLpnDt.setString("fact_by", userCode);
        updateTsLpnDt.setDate("fact_date", currentDate);
        // 只有snd_fact_by为空（未复盘）时才更新diff_qty
        if (drTsLpnDt.existsAndIsEmpty("snd_fact_by")) {
            updateTsLpnDt.setNumeric("diff_qty", NumberUtils.subtract(updateTsLpnDt.getNumeric("fact_qty"), drTsLpnDt.getNumeric("sys_qty")));
        }

        updateTsLpnDt.setInt("ts_lpn_stat", 1);
        // 1-正常盘点 2-暴力盘点
        updateTsLpnDt.setInt("ts_lpn_model", 2);
        updateWmsTsLpnDtList.add(updateTsLpnDt);

        DataRow insertImsLog = new DataRowImpl();
        insertImsLog.setString("log_type", "m");
        insertImsLog.setObject("log_data", updateTsLpnDt);
        // The log's document code is the pallet lpn.
        insertImsLog.setString("doc_code", drTsLpnDt.getString("lpn"));
        updateImsLogList.add(insertImsLog);
    }

    /**
     * 设置暴力盘点数据模式下需新增的wms_ts_lpn_dt批量新增数据  setInsertWmsTsLpnDtDataForRude
     */
    private void setInsertWmsTsLpnDtDataForRude(DataRow params, DataRow drTsLpnDt, List<DataRow> insertWmsTsLpnDtList, List<DataRow> insertImsLogList, long mtrlSeq) {
        String userCode = requestHelper.getUser().getUserCode();
        Date currentDate = masterDaoHelper.getServerDateTime();
        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");

        // 新增盘托明细
        DataRow insertTsLpnDt = new DataRowImpl();
        insertTsLpnDt.setString("org_code", orgCode);
        insertTsLpnDt.setString("ts_code", tsCode);
        insertTsLpnDt.setString("lpn_id", drTsLpnDt.getString("lpn_id"));
        insertTsLpnDt.setLong("seq", mtrlSeq);

        insertTsLpnDt.setString("org_code", orgCode);
        insertTsLpnDt.setString("lpn", drTsLpnDt.getString("lpn"));
        insertTsLpnDt.setString("mtrl_code", drTsLpnDt.getString("mtrl_code"));
        insertTsLpnDt.setString("store_code", drTsLpnDt.getString("store_code"));

        BsUtils.setColumnCodeAndValueFromRow(insertTsLpnDt, drTsLpnDt,
                "storesub_code", "storerack_code", "storeloc_code", "erp_lotno", "sku_code");

        // 系统数量
        insertTsLpnDt.setNumeric("sys_qty", drTsLpnDt.getNumeric("lpn_qty"));
        // 初始盘点数量赋值
        insertTsLpnDt.setNumeric("fact_qty", drTsLpnDt.getNumeric("lpn_qty"));
        // 初始盘点人员、盘点时间
        insertTsLpnDt.setString("fact_by", userCode);
        insertTsLpnDt.setDate("fact_date", currentDate);
        // 差异数量 = 实盘数量 - 系统数量
        insertTsLpnDt.setNumeric("diff_qty", BigDecimal.ZERO);

        insertTsLpnDt.setInt("ts_lpn_stat", 1);
        // 1-正常盘点 2-暴力盘点
        insertTsLpnDt.setInt("ts_lpn_model", 2);
        insertTsLpnDt.setString("is_post", "n");
        insertWmsTsLpnDtList.add(insertTsLpnDt);

        DataRow insertImsLog = new DataRowImpl();
        insertImsLog.setString("log_type", "a");
        insertImsLog.setObject("log_data", insertTsLpnDt);
        insertImsLog.setString("doc_code", drTsLpnDt.getString("lpn"));
        insertImsLogList.add(insertImsLog);
    }

    /**
     * 检查指定的LPN是否在自定义盘点的盘点范围  checkLpnIsInCustomTsRange
     * @param params    盘点相关参数
     * @param bsLpnStockRow    LPN库存数据
     */
    private void checkLpnIsInCustomTsRange(DataRow params, DataRow bsLpnStockRow) {
        // Reads every range row of the document's plan (tss_code). With no range rows, the method
        // returns without restricting the pallet.
        String queryTsSchRg = "select org_code, tss_code, seq, mtrl_code, store_code, storesub_code, storerack_code, \n" +
                "storeloc_code, cust_code, sku_code, tss_lp_value \n" +
                "from wms_ts_sch_rg \n" +
                "where org_code = :org_code and tss_code = :tss_code ";
        DataTable tsSchRgTable = masterDaoHelper.select(queryTsSchRg, params);
        if (tsSchRgTable.isNotEmpty()) {
            boolean isMatch = false;
            List<DataRowImpl> dsSchRgList = tsSchRgTable.getRows();
            // A blank field in a range row matches anything. Sub-area, rack and location must also
            // match the range row's store_code. The first range row that matches on all fields
            // accepts the pallet.
            for (DataRowImpl dsSchRg : dsSchRgList) {
                boolean isMtrlMatch = false;
                if (dsSchRg.existsAndNotEmpty("mtrl_code")) {
                    isMtrlMatch = dsSchRg.getString("mtrl_code").equals(bsLpnStockRow.getString("mtrl_code"));
                } else {
                    isMtrlMatch = true;
                }
                boolean isStoreMatch = false;
                if (dsSchRg.existsAndNotEmpty("store_code")) {
                    isStoreMatch = dsSchRg.getString("store_code").equals(bsLpnStockRow.getString("store_code"));
                } else {
                    isStoreMatch = true;
                }
                boolean isStoresubMatch = false;
                if (dsSchRg.existsAndNotEmpty("storesub_code")) {
                    if (bsLpnStockRow.existsAndNotEmpty("storesub_code") && dsSchRg.getString("store_code").equals(bsLpnStockRow.getString("store_code")) && dsSchRg.getString("storesub_code").equals(bsLpnStockRow.getString("storesub_code"))) {
                        isStoresubMatch = true;
                    }
                } else {
                    isStoresubMatch = true;
                }
                boolean isStorerackMatch = false;
                if (dsSchRg.existsAndNotEmpty("storerack_code")) {
                    if (bsLpnStockRow.existsAndNotEmpty("storerack_code") && dsSchRg.getString("store_code").equals(bsLpnStockRow.getString("store_code")) && dsSchRg.getString("storerack_code").equals(bsLpnStockRow.getString("storerack_code"))) {
                        isStorerackMatch = true;
                    }
                } else {
                    isStorerackMatch = true;
                }
                boolean isStorelocMatch = false;
                if (dsSchRg.existsAndNotEmpty("storeloc_code")) {
                    if (bsLpnStockRow.existsAndNotEmpty("storeloc_code") && dsSchRg.getString("store_code").equals(bsLpnStockRow.getString("store_code")) && dsSchRg.getString("storeloc_code").equals(bsLpnStockRow.getString("storeloc_code"))) {
                        isStorelocMatch = true;
                    }
                } else {
                    isStorelocMatch = true;
                }
                boolean isCustMatch = false;
                if (dsSchRg.existsAndNotEmpty("cust_code")) {
                    if (bsLpnStockRow.existsAndNotEmpty("cust_code") && dsSchRg.getString("cust_code").equals(bsLpnStockRow.getString("cust_code")) && dsSchRg.getString("cust_code").equals(bsLpnStockRow.getString("cust_code"))) {
                        isCustMatch = true;
                    }
                } else {
                    isCustMatch = true;
                }
                boolean isSkuMatch = false;
                if (dsSchRg.existsAndNotEmpty("sku_code")) {
                    if (bsLpnStockRow.existsAndNotEmpty("sku_code") && dsSchRg.getString("sku_code").equals(bsLpnStockRow.getString("sku_code")) && dsSchRg.getString("sku_code").equals(bsLpnStockRow.getString("sku_code"))) {
                        isSkuMatch = true;
                    }
                } else {
                    isSkuMatch = true;
                }
                isMatch = isMtrlMatch && isStoreMatch && isStoresubMatch && isStorerackMatch && isStorelocMatch && isCustMatch && isSkuMatch;

                if (isMatch) { // 条件一致跳出
                    break;
                }
            }
            // No range row matched, so the pallet is rejected with wms.msg.1953.
            if (!isMatch) {
                String message = messageHelper.getAsFormat("wms.msg.1953", bsService.getLpnOrLotnoOrMtrlTip(params));
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 校验Lpn是否符合循环盘点规则（盘点计划配置）  checkLpnIsInCycleTsRange
     */
    private void checkLpnIsInCycleTsRange(DataRow params, DataRow bsLpnStockRow) {
        // Only range rows for the pallet's store are read.
        String message = messageHelper.getAsFormat("wms.msg.1953", bsService.getLpnOrLotnoOrMtrlTip(params));
        int tssLpOpt = params.getInt("tss_lp_opt");
        String queryTsSchRg = "select tss_lp_value from wms_ts_sch_rg where org_code = :org_code and tss_code = :tss_code and store_code = :store_code";
        DataTable tsSchRgTable = masterDaoHelper.select(queryTsSchRg, params);

        // The LPN must fall in at least one range row; no range row means no match.
        boolean isMatch = tsSchRgTable.stream().anyMatch(tsSchRgRow -> {
            // Only the clause for the plan's tss_lp_opt is tested: 1 compares mtrl_lev as text, 2
            // mtype_code, 3 cust_code. Example: option 1 with mtrl_lev 3 matches "3". For any
            // other option every row matches.
            String tssLpValue = tsSchRgRow.getString("tss_lp_value");
            // 盘点范围 tss_lp_opt 1-物料等级 2-物料类型 3-客户
            return (tssLpOpt != 1 || tssLpValue.equals(String.valueOf(bsLpnStockRow.getInt("mtrl_lev"))))
                    && (tssLpOpt != 2 || tssLpValue.equals(bsLpnStockRow.getString("mtype_code")))
                    && (tssLpOpt != 3 || tssLpValue.equals(bsLpnStockRow.getString("cust_code")));
        });
        if (!isMatch) {
            throw new BusinessException(message);
        }
    }

    /**
     * 获取盘托明细记录--自定义盘点单 getCustomTsLpnStockTable
     */
    private DataTable getCustomTsLpnStockTable(DataRow params) {
        // Lists this document's pallet rows for one store and material. The inner join to
        // bs_lpn_stock drops rows whose pallet no longer has stock.
        checkHelper.checkParams(params,
                new String[]{"org_code", "store_code", "mtrl_code", "ts_code"}, 3L);

        // For device locations the storerack_code column shows the device code, so the location
        // hint in getTsTotalCountByTsCodeWithStoreMtrl reads device/location.
        String querySql = "select a.org_code, a.ts_code, a.lpn_id, a.seq, a.lpn, a.mtrl_code, a.store_code, a.storesub_code, \n" +
                " case when d.is_swh_loc = 'y' then d.swh_dev_code else d.storerack_code end storerack_code, \n" +
                " a.storeloc_code, a.erp_lotno, a.sku_code, a.sys_qty, a.fact_qty, a.fact_by, a.fact_date, \n" +
                " a.snd_fact_qty, a.snd_fact_by, a.snd_fact_date, a.ts_lpn_stat, a.ts_lpn_model, a.diff_qty, a.diff_cause, \n" +
                " c.lpn_qty \n" +
                "from wms_ts_lpn_dt a\n" +
                "inner join bs_lpn_stock c on a.org_code = c.org_code and a.lpn_id = c.lpn_id \n" +
                "left join bs_storeloc d on c.org_code = d.org_code and c.store_code = d.store_code and c.storeloc_code = d.storeloc_code \n" +
                "where a.org_code = :org_code  \n" +
                "  and a.store_code = :store_code\n" +
                "  and a.mtrl_code = :mtrl_code\n" +
                "  and a.ts_code = :ts_code \n";
        return masterDaoHelper.select(querySql, params);
    }

    /**
     * 获取盘托明细记录--循环盘点单  getCycleTsLpnStockTable
     */
    private DataTable getCycleTsLpnStockTable(DataRow params) {
        // tss_lp_opt picks which range column candidate pallets are matched on.
        checkHelper.checkParams(params,
                new String[]{"org_code", "store_code", "mtrl_code", "ts_code", "tss_lp_opt"}, 3L);

        int tssLpOpt = params.getInt("tss_lp_opt");

        //先取出盘点单的数据，再取出没在其它单子里盘点过且符合盘点条码规则的数据
        String querySql = "select org_code, ts_code, lpn_id, seq, lpn, mtrl_code, store_code, storesub_code, storerack_code,\n" +
                "       storeloc_code, erp_lotno, sku_code, sys_qty, fact_qty, fact_by, fact_date, snd_fact_qty,\n" +
                "       snd_fact_by, snd_fact_date, diff_qty, diff_cause, ts_lpn_stat, ts_lpn_model, is_post, \n" +
                "       balanced_by, balanced_date, remark\n" +
                "from wms_ts_lpn_dt \n" +
                "where org_code = :org_code \n" +
                "  and ts_code = :ts_code\n" +
                "  and store_code = :store_code \n" +
                "  and mtrl_code = :mtrl_code \n" +
                "union all\n" +
                "select a.org_code, null ts_code, a.lpn_id, -1 seq, a.lpn, a.mtrl_code, a.store_code, c.storesub_code, c.storerack_code, \n" +
                "   a.storeloc_code, a.erp_lotno, a.sku_code, a.lpn_qty sys_qty, 0 fact_qty, null fact_by, null fact_date, 0 snd_fact_qty,\n" +
                "   null snd_fact_by, null snd_fact_date, 0 diff_qty, null diff_cause, 0 ts_lpn_stat, 0 ts_lpn_model, 'n' is_post, \n" +
                "   null balanced_by, null balanced_date, null remark\n" +
                "from bs_lpn_stock a \n" +
                "  inner join bs_mtrl b on a.org_code = b.org_Code and a.mtrl_code = b.mtrl_code\n" +
                "  left join bs_storeloc c on a.org_code = c.org_code and a.store_code = c.store_code and a.storeloc_code = c.storeloc_code \n" +
                "where a.org_code = :org_code  \n" +
                "  and a.mtrl_code = :mtrl_code\n" +
                "  and a.lpn_qty > 0 \n" +
                "  and a.qlty_stat in (2,3)\n" +
                "  and a.lpn_lock_type = 0\n" +
                "  and not exists (select 1 from wms_ts_lpn_dt x where a.org_code = x.org_code and a.lpn_id = x.lpn_id and x.is_post = 'n') \n" +
                "  and exists (select 1 from wms_ts_sch_rg x where a.org_code = x.org_code and x.tss_code = :tss_code and a.store_code = x.store_code and x.store_code = :store_code ";
        // The exists clause is closed only by these three branches, so tss_lp_opt must be 1, 2 or
        // 3. mtrl_lev is cast to text because tss_lp_value is compared as a string.
        if (tssLpOpt == 1) {
            querySql += " and cast(b.mtrl_lev as varchar(50)) = x.tss_lp_value )";
        }
        if (tssLpOpt == 2) {
            querySql += " and b.mtype_code = x.tss_lp_value )";
        }
        if (tssLpOpt == 3) {
            querySql += " and a.cust_code = x.tss_lp_value )";
        }
        return masterDaoHelper.select(querySql, params);
    }

    /**
     * 根据主类型获取单据编码  getDocCodeByMgType
     */
    private String getDocCodeByMgType(DataRow params) {
        // mg_type 1 gives the lpn, 2 the material code and 3 the lot number. Any other value falls
        // through to the default at the end.
        if (params.existsAndNotEmpty("mg_type")) {
            if (1 == params.getInt("mg_type")) {
                return params.getString("lpn");
            }
            if (2 == params.getInt("mg_type")) {
                return params.getString("mtrl_code");
            }
            if (3 == params.getInt("mg_type")) {
                return params.getString("lotno");
            }
        }
        return "";
    }

    // 智能设备-盘点辅助

    @Override
    protected DataTable getSwhStorelocTable(DataRow params, DataRow qryParams, DataTable towerStorelocTable) {
        // 1-智能塔 2/6-亮灯货架
        int swhTsWay = params.getInt("swh_ts_way");
        // swh_ts_way 1 means a tower; 2 or 6 means a light shelf. Other values set neither flag.
        boolean isSmartTower = 1 == swhTsWay;
        boolean isLightShelf = 2 == swhTsWay || 6 == swhTsWay;
        String orgCode = params.getString("org_code");
        // requireNonNull throws at once if the request has no user.
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();
        StringBuilder query = new StringBuilder();
        query.append("select c.org_code,a.mtrl_code,a.lpn_id,a.lpn,a.store_code,a.storeloc_code,\n");
        query.append("a.sku_code,a.cust_code,a.erp_lotno,a.lpn_qty, b.storerack_code,b.storesub_code,\n");
        query.append("b.swh_dev_code, b.swh_devlayer_no,b.swh_loc_no,b.swh_dev_side,c.seq, c.sys_qty,c.fact_qty,c.fact_by,\n");
        query.append("c.fact_date,c.ts_lpn_stat,c.ts_lpn_model,  \n");
        // is_lock is "n" when the pallet already has a row in this document. It is "y" when
        // another document holds it unposted with created_date in [date1, current_date]. It is "n"
        // otherwise. The date, "n" and "y" values are bound from qryParams, which the caller
        // fills.
        query.append("case when c.seq is not null then 'n'  \n");
        query.append("when exists(\n");
        query.append(" select 1 from wms_ts_lpn_dt x \n");
        query.append(" where a.lpn_id=x.lpn_id and x.org_code=a.org_code \n");
        query.append(" and x.ts_code<>:ts_code and is_post=:n \n");//同托盘在别的盘点单未过账时锁定
        query.append(" and x.created_date between :date1 and :current_date)\n");
        query.append("then 'y'  else 'n' end is_lock,\n");
        query.append("-1 tag,0 lt_tag \n");
        query.append("from bs_lpn_stock a   \n");
        query.append("inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code  \n");
        // The left join brings in only this document's rows created between date2 and
        // current_date. A pallet without one keeps a null seq.
        query.append("left join wms_ts_lpn_dt c on a.lpn_id=c.lpn_id and c.org_code=:org_code and c.ts_code=:ts_code and c.created_date between :date2 and :current_date \n");

        query.append("where a.org_code=:org_code and a.lpn_qty>0  \n");
        query.append("and a.loc_stat=1 and a.qlty_stat in (2,3)  \n");
        query.append("and a.lpn_lock_type=0  \n");
        query.append("and b.swh_dev_code=:swh_dev_code  \n");
        query.append("and b.is_swh_loc=:y \n");// 智能设备的库位

        // 货架需要根据权限取出在权限内的库存
        if (isLightShelf) {
            // 判断该用户是否有仓库权限
            if (isCheckUserStorePower(orgCode, userCode)) {
                query.append("and exists(select 1 from bs_store_power x1  \n");
                query.append(" where a.org_code=x1.org_code and a.store_code=x1.store_code and x1.ref_obj_type=1 and x1.ref_obj_code=:user_code and x1.is_valid='y') \n");
            }
            // 判断该用户是否有物料权限
            if (isCheckUserMtrlPower(orgCode, userCode)) {
                query.append("and exists(select 1 from bs_mtrl_user x1 \n");
                query.append(" where a.org_code=x1.org_code and a.mtrl_code=x1.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,6,%')\n");
            }
        }
        DataTable dsLpn = masterDaoHelper.select(query.toString(), qryParams);

        List<DataRowImpl> dsLpnList;
        // 过滤已锁定的托盘
        dsLpnList = dsLpn.stream().filter(dataRow -> !"y".equals(dataRow.getString("is_lock"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dsLpnList)) {
            // 当前设备下没有需要盘点的货物
            String labelMsg = "";
            if (isSmartTower) {
                labelMsg = checkHelper.getColumnNameAndValue(params,"tower_code");
            }
            if (isLightShelf) {
                labelMsg = checkHelper.getColumnNameAndValue(params,"wms_shelf_code");
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771", labelMsg));
        }

        // Range rows are read only when some pallet has no row in this document, since only those
        // pallets need the range test.
        boolean isExistSeqNull = dsLpnList.stream().anyMatch(dataRow -> dataRow.notExistsOrIsEmpty("seq"));
        DataTable dsRg = new DataTable();
        if (isExistSeqNull) {
            String qrySch = "select mtrl_code, store_code, storesub_code, storerack_code, storeloc_code, cust_code, sku_code\n" +
                    " from wms_ts_sch_rg\n" +
                    " where org_code = :org_code and tss_code = :tss_code";
            dsRg = masterDaoHelper.select(qrySch, DataRowImpl.create().setObject("org_code", orgCode).setObject("tss_code", params.getObject("tss_code")));
        }

        Iterator<DataRowImpl> it = dsLpnList.iterator();
        while (it.hasNext()) {
            DataRow drLpn = it.next();
            // seq为空
            if (drLpn.notExistsOrIsEmpty("seq")) {
                drLpn.setObject("atag", 2);
            } else { // seq不为空
                drLpn.setObject("atag", 0);
            }
            for (DataRow drSchRg : dsRg.getRows()) {
                boolean isMatch = isMatch("mtrl_code", drSchRg, drLpn) &&
                        isMatch("store_code", drSchRg, drLpn) &&
                        isMatch("storesub_code", drSchRg, drLpn) &&
                        isMatch("storerack_code", drSchRg, drLpn) &&
                        isMatch("storeloc_code", drSchRg, drLpn) &&
                        isMatch("cust_code", drSchRg, drLpn) &&
                        isMatch("sku_code", drSchRg, drLpn);
                // 符合盘点计划范围
                if (isMatch) {
                    drLpn.setObject("atag", 1);
                    break;
                }
            }

            // For towers, lt_tag becomes 1 when towerStorelocTable has an entry with the same
            // layer and location numbers as the pallet.
            int altTag = 0;
            if (isSmartTower){
                List<DataRowImpl> dsSubLtLoc = towerStorelocTable.stream().filter(dataRow -> dataRow.getInt("swh_devlayer_no") == drLpn.getInt("swh_devlayer_no") && dataRow.getInt("swh_loc_no") == drLpn.getInt("swh_loc_no")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(dsSubLtLoc)){
                    // 可以进行智能设备盘点的数据
                    altTag = 1;
                }
            }

            // Pallets still at atag 2 are removed. Tower rows copy atag into tag and take lt_tag.
            // Shelf rows keep tag -1 and lt_tag 0 from the SQL.
            if (drLpn.getInt("atag") == 2) {
                it.remove();
            } else if (isSmartTower){
                drLpn.setObject("tag", drLpn.getObject("atag"));
                drLpn.setObject("lt_tag", altTag);
            }
        }
        // The new table takes its column attributes from the query result, so it keeps that
        // result's column layout while holding only the filtered rows.
        DataTable storelocTable = new DataTable();
        storelocTable.assignedColumnAttribute(dsLpn);
        storelocTable.addRows(dsLpnList);
        return storelocTable;
    }

    /**
     * A blank range column works as a wildcard. Otherwise the pallet's value must be equal by
     * String.equals.
     */
    private boolean isMatch(String columnCode, DataRow drSchRg, DataRow drLpn) {
        return drSchRg.notExistsOrIsEmpty(columnCode) || drSchRg.getString(columnCode).equals(drLpn.getString(columnCode));
    }

    /**
     * 校验盘点Lpn 通用接口
     */
    @Override
    protected void checkTsLpn(DataRow params) {
        // Marks the call with first_ts = "y", then runs the same pallet check used by the handheld
        // flow.
        params.setString("first_ts", "y");
        checkTsInitLpn(params);
    }

    /**
     * 保存盘点Lpn 通用接口
     * @param params 组织编码、盘点单号，以及托盘、盘点数量或暴力模式等参数
     */
    @Override
    protected void saveTsLpn(DataRow params) {
        // The device flow saves through the same transactional method as the handheld flow.
        saveTsInitByLpn(params);
    }
}
