/*
 * Handles stock-taking of assets by scanning one asset code at a time against a stock-take plan
 * and its per-model detail rows. The caller first loads the plan's model rows (queryTsModelDt or
 * the paged variant) and keeps the selected row as the first row of md_details_table.
 * checkBeforeSave then checks the plan header and the scanned code, and sets excute_save to "y"
 * only when every check and client confirmation has passed. saveTakeStockById then writes the
 * header status, the model row and the per-asset stock row, and picks the next unfinished model.
 * State travels between calls in the shared params DataRow: eam_ts_hd_row, ds_eam_row, excute_save
 * and the confirm flags.
 */
package com.renvevex.ims.common.service.eam.takestockmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 根据序号盘点
 */
public class EamTakeStockByIdService extends BaseService {

    /**
     * Used only to format ts_fact_date into the "already counted" confirmation message.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Resolves a scanned code to its asset kind (the atag value) before the matching asset table
     * is queried.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;

    /** 盘点型号表 **/
    public static final String MD_DETAILS_TABLE = "md_details_table";
    /** 已盘点总数 **/
    public static final String ALREADY_TS_TOTAL_COUNT = "already_ts_total_count";
    /** 未盘点总数 **/
    public static final String NOT_TS_TOTAL_COUNT = "not_ts_total_count";
    /** 确认是否已盘点 **/
    public static final String CONFIRM_ALREADY_TS = "confirm_already_ts";
    /**
     * Serves both as the params key the client sets to "y" after confirming, and as the key of the
     * ClientConfirmException that asks for that confirmation.
     */
    public static final String CONFIRM_OUT_RANG_TS = "CONFIRM_OUT_RANG_TS";

    /**
     * 查询盘点型号表
     * 
     * @param params
     * @return 返回 key=md_details_table
     */
    public DataRow queryTsModelDt(DataRow params) {
        // 参数检查
        checkHelper.checkDataRow(params, new String[] { "org_code", "ts_code" }, 3);
        // 组合查询sql及参数
        DataRow combRet = this.combQuerySqlAndParam(params);
        // combQuerySqlAndParam returns the SQL text under "sql" and the named bind values under
        // "sql_param"; both parts must be used together.
        String sql = combRet.getString("sql");
        DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
        // Returns every model row of the plan, unpaged; dealTsStockDt and dealDataAfterSave rely
        // on this full list.
        DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
        DataRow result = DataRowImpl.create();
        result.setObject(MD_DETAILS_TABLE, dateTable);
        return result;
    }

    /**
     * 查询盘点型号表-分页查询
     * 
     * @param params
     * @return 返回 key=md_details_table
     */
    public DataRow queryTsModelDtByPage(DataRow params) {
        // 参数检查
        checkHelper.checkDataRow(params, new String[] { "org_code", "ts_code" }, 3);
        // 组合查询sql及参数
        DataRow combRet = this.combQuerySqlAndParam(params);
        // Builds the same SQL and store-permission filter as queryTsModelDt, so both queries
        // return the same rows apart from paging.
        String sql = combRet.getString("sql");
        DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
        // 查询条件
        PageConfig pageConfig = new PageConfig();
        // The page is fixed at page 1 with 50 rows, so a plan with more model rows returns only
        // its first 50.
        pageConfig.setPageNo(1);
        pageConfig.setPageSize(50);
        // The bind values are copied into the page config's parent row because this select
        // overload takes named parameters from there rather than from a separate DataRow.
        pageConfig.getParentRow().addAll(sqlParam);
        DataTable dateTable = masterDaoHelper.select(sql, pageConfig);
        DataRow result = DataRowImpl.create();
        result.setObject(MD_DETAILS_TABLE, dateTable);
        return result;
    }

    /**
     * 组合盘点型号表查询sql及参数
     * 
     * @param params
     * @return 返回 key=sql
     *         key=sql_param
     */
    private DataRow combQuerySqlAndParam(DataRow params) {
        // Returns the SQL and its named parameters rather than running the query, so the full and
        // paged queries share one definition.
        DataRow combRet = DataRowImpl.create();

        // eam_model_name comes from whichever of the three model tables matches eam_model_src (1
        // device, 2 tool, 3 spare). Spare-part rows are kept only when smd_mg_type=2; for example,
        // a src=3 row whose spare model has smd_mg_type 1 is excluded.
        String sql = " select a.*,s.store_name, \n" + "case when b.dmd_name is not null then b.dmd_name \n"
                + "when c.mmd_name is not null then c.mmd_name \n" + "when d.smd_name is not null then d.smd_name else null end eam_model_name \n" + "  from eam_ts_model_dt a \n"
                + "    left join bs_dev_md b on a.org_code=b.org_code and a.eam_model_code=b.dmd_code and a.eam_model_src=1\n"
                + "    left join bs_mtool_md c on a.org_code=c.org_code and a.eam_model_code=c.mmd_code and a.eam_model_src=2\n"
                + "    left join bs_spare_md d on a.org_code=d.org_code and a.eam_model_code=d.smd_code and a.eam_model_src=3\n"
                + "  left join bs_store s on a.store_code=s.store_code and a.org_code=s.org_code "
                + "   where a.org_code=:org_code\n" + "   and a.ts_code=:ts_code\n" + "  and (d.smd_mg_type=2 or a.eam_model_src in (1,2))";
        StringBuilder strBuil = new StringBuilder(sql);
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setObject("org_code", params.getString("org_code"));
        sqlParam.setObject("ts_code", params.getString("ts_code"));
        // user_code is bound even when unused, because the exists clause appended below refers to
        // :user_code.
        sqlParam.setObject("user_code", requestHelper.getUser().getUserCode());
        // 判断当前账户是否配置了仓库权限
        DataRow checkParams = DataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        checkParams.setInt("ref_obj_type", 1);
        checkParams.setString("is_valid", "y");
        checkParams.setString("user_code", userCode);
        checkParams.setString("org_code", params.getString("org_code"));
        // Checks whether the current user has any valid store-permission row in this org. If there
        // is none, no store filter is added and every store is visible.
        String queryStorePowerSql = "select 1 from bs_store_power \n"
                + "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" + "and org_code=:org_code \n";
        // When permissions exist, only model rows whose store_code appears in the user's permitted
        // stores are returned.
        if (masterDaoHelper.hasData(queryStorePowerSql, checkParams)) {
            strBuil.append(" and exists(select 1 from bs_store_power x where x.org_code=:org_code and x.ref_obj_code=:user_code"
                    + " and x.ref_obj_type=1 and x.is_valid='y' and a.store_code=x.store_code) \n");
        }
        combRet.setString("sql", strBuil.toString());
        combRet.setObject("sql_param", sqlParam);
        return combRet;
    }

    /**
     * 检查盘点计划表是否满足选择条件
     * 
     * @param params
     * @return
     */
    public DataRow checkSelectBill(DataRow params) {
        // Validates the org first; the value 9L is a check-type mask understood by checkHelper.
        checkHelper.checkData("ims_org", params, 9L);
        DataRow checkBillParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkBillParams, params, new String[] { "org_code", "ts_code" });
        // Passes the allowed ts_stat values 1 and 2 to checkData under this key, so only plans in
        // those header states pass.
        checkBillParams.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
        BigInteger checkType = CoreUtils.bitOr(new Object[] { 1569L });
        // Returns the eam_ts_hd row found by the check. checkBeforeSave stores it in params as
        // eam_ts_hd_row for later status and range checks.
        DataRow eamTsHdRow = checkHelper.checkData("eam_ts_hd", checkBillParams, checkType);
        return eamTsHdRow;
    }

    /**
     * 统计选中盘点型号的盘点数量，结果写入选中行
     * 已盘点总数 key=already_ts_total_count
     * 未盘点总数 key=not_ts_total_count
     * 未盘点货位(最多3个) key=storeloc_codes
     * 
     * @param params
     */
    public void getSelMdDtInfo(DataRow params) {
        // 参数检查
        checkHelper.checkDataRow(params, new String[] { "org_code", "ts_code" }, 3);
        // md_details_table must be present. Its first row is treated as the currently selected
        // model and receives the computed counts.
        checkHelper.checkParams(params, new String[] { MD_DETAILS_TABLE }, 3);
        DataTable mdDtTable = params.getObject(MD_DETAILS_TABLE, DataTable.class);
        DataRow selMdDtRow = mdDtTable.get(0);

        // Loads every stock row under the selected model's seq; each row stands for one asset
        // expected or found in this model group.
        String sql = " select a.org_code,a.ts_code,a.seq,a.sub_seq,a.eam_model_src,eam_stock_id,\n"
                + " eam_code,eam_model_code,store_code,storesub_code,storerack_code,storeloc_code,\n"
                + " sys_qty,ts_fact_qty,diff_qty,ts_stock_stat,is_post \n"
                + " from eam_ts_stock_dt a where a.org_code=:org_code and a.ts_code=:ts_code and a.seq=:seq ";
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
        p.setObject("seq", selMdDtRow.getObject("seq"));
        DataTable stockDtTable = masterDaoHelper.select(sql, p);
        long shouldTsTotalCount = 0;
        long alreadyTsTotalCount = 0;
        long notTsTotalCount = 0;
        // Worked example: 5 stock rows of which 2 have ts_stock_stat 0 give should=5, not=2,
        // already=3. Rows with any non-zero status count as already counted.
        shouldTsTotalCount = stockDtTable.size();
        List<DataRowImpl> notTsList = stockDtTable.stream().filter(tsLpnRow -> tsLpnRow.getInt("ts_stock_stat") == 0).collect(Collectors.toList());
        notTsTotalCount = notTsList.size();
        alreadyTsTotalCount = shouldTsTotalCount - notTsTotalCount;
        selMdDtRow.setLong(ALREADY_TS_TOTAL_COUNT, alreadyTsTotalCount);
        selMdDtRow.setLong(NOT_TS_TOTAL_COUNT, notTsTotalCount);
        // Lists up to three uncounted locations as "rack/loc", de-duplicated and sorted, joined
        // with "、". Rows without storeloc_code are skipped; for example, three uncounted rows at
        // R1/L2, R1/L2 and R1/L1 yield "R1/L1、R1/L2".
        String storelocCodes = notTsList.stream()//
                .filter(dataRow -> dataRow.existsAndNotEmpty("storeloc_code"))//
                .map(dataRow -> dataRow.getString("storerack_code") + "/" + dataRow.getString("storeloc_code"))//
                .distinct().sorted().limit(3).collect(Collectors.joining("、"));
        // Results are written into the selected row itself, so the caller sees them through the
        // same md_details_table object.
        selMdDtRow.setString("storeloc_codes", storelocCodes);
    }

    /**
     * Must run before saveTakeStockById, because it fills eam_ts_hd_row, ds_eam_row and
     * excute_save, which the save reads.
     */
    public void checkBeforeSave(DataRow params) {
        //检查盘点计划
        DataRow eamTsHdRow = this.checkSelectBill(params);
        params.setObject("eam_ts_hd_row", eamTsHdRow);
        //检查扫描的资产条码
        checkScanCode(params);
    }

    /**
     * 检查监测资产条码
     * 
     * @param params
     */
    public void checkScanCode(DataRow params) {
        //参数检查
        checkHelper.checkDataRow(params, new String[] { "org_code", "ts_code", "eam_code" }, 3);
        // When called on its own, without checkBeforeSave, the plan header is loaded here with a
        // plain existence check, so later steps always find eam_ts_hd_row.
        if (params.notExistsOrIsEmpty("eam_ts_hd_row")) {
            DataRow tsHdParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(tsHdParam, params, new String[] { "org_code", "ts_code" });
            DataRow eamTsHdRow = checkHelper.checkData("eam_ts_hd", tsHdParam, 1L);
            params.setObject("eam_ts_hd_row", eamTsHdRow);
        }
        // 获得资产的类型,设备/工具/备件
        DataRow p = DataRowImpl.create();
        // eamGetRefTypeByCode reads its inputs under the a-prefixed keys aorg_code and aeam_code
        // and returns the asset kind in atag.
        p.setObject("aorg_code", params.getObject("org_code"));
        p.setObject("aeam_code", params.getObject("eam_code"));
        DataRow result = eamCommonCheckService.eamGetRefTypeByCode(p);
        // atag selects the asset table: 1 bs_dev, 2 bs_mtool, 3 bs_spare. Each query aliases its
        // columns to the same eam_* names so later code is kind-agnostic.
        int tag = result.getInt("atag");
        //根据tag不同,查询资产表
        String sql;
        // Stays null when the tag is not 1, 2 or 3, or when no row matches; either case ends in
        // the "undefined" BusinessException below.
        DataRow dsEamRow = null;
        if (tag == 1) {
            sql = " select a.org_code,1 eam_model_src,a.dev_code eam_code,a.dev_name eam_name,a.dmd_code eam_model_code,b.dmd_name eam_model_name,\n"
                    + "a.store_code,a.storeloc_code,d.storesub_code,d.storerack_code,a.is_valid,a.dev_stat eam_stat\n" + "  from bs_dev a \n"
                    + "  left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n"
                    + "  left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code\n"
                    + "  left join bs_storeloc d on a.org_code=d.org_code and a.store_code=d.store_code and a.storeloc_code=d.storeloc_code \n"
                    + "  where a.org_code=:org_code and a.dev_code=:eam_code ";
            // params is passed directly as bind values, supplying :org_code and :eam_code.
            dsEamRow = masterDaoHelper.selectOne(sql, params);
        }
        else if (tag == 2) {
            sql = " select a.org_code,2 eam_model_src,a.mtool_code eam_code,a.mtool_name eam_name,a.mmd_code eam_model_code,b.mmd_name eam_model_name,\n"
                    + "a.store_code,a.storeloc_code,d.storesub_code,d.storerack_code,a.is_valid,a.mtool_stat eam_stat\n" + "  from bs_mtool a \n"
                    + "  left join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n"
                    + "  left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code\n"
                    + "  left join bs_storeloc d on a.org_code=d.org_code and a.store_code=d.store_code and a.storeloc_code=d.storeloc_code \n"
                    + "  where a.org_code=:org_code and a.mtool_code=:eam_code";
            dsEamRow = masterDaoHelper.selectOne(sql, params);
        }
        else if (tag == 3) {
            sql = " select a.org_code,3 eam_model_src,a.spare_code eam_code,a.spare_name eam_name,a.smd_code eam_model_code,b.smd_name eam_model_name,\n"
                    + "a.store_code,a.storeloc_code,d.storesub_code,d.storerack_code,a.is_valid,a.spare_stat eam_stat\n" + "  from bs_spare a \n"
                    + "  left join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code\n"
                    + "  left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code\n"
                    + "  left join bs_storeloc d on a.org_code=d.org_code and a.store_code=d.store_code and a.storeloc_code=d.storeloc_code \n"
                    + "  where a.org_code=:org_code and a.spare_code=:eam_code";
            dsEamRow = masterDaoHelper.selectOne(sql, params);
        }
        // Reports the org_code and eam_code pair as undefined when nothing was found.
        if (dsEamRow == null) {
            String msg = checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "eam_code" });
            throw new BusinessException(msg);
        }
        // 处理eam_ts_stock_dt表
        dealTsStockDt(params, dsEamRow);
    }

    /**
     * 处理eam_ts_stock_dt表
     * 
     * @param params
     * @param dsEamRow
     */
    private void dealTsStockDt(DataRow params, DataRow dsEamRow) {

        // Loaded by checkSelectBill or checkScanCode; its tss_code links to the plan's range
        // rules.
        DataRow eamTsHdRow = params.getObject("eam_ts_hd_row", DataRow.class);

        // excute_save is reset to "n" up front, so any exception thrown below leaves the save
        // disabled; saveTakeStockById then returns without writing.
        String excuteSave = "n";
        params.setString("excute_save", excuteSave);

        dsEamRow.getString("eam_model_code");
        int eam_model_src = dsEamRow.getInt("eam_model_src");
        boolean smdBool = 3 == eam_model_src;
        boolean mmdBool = 2 == eam_model_src;
        // Chooses the column name used only to build readable messages; src 3 gives spare_code, 2
        // gives mtool_code, anything else dev_code.
        String tableEamCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
        DataRow tempMsgRow = DataRowImpl.create();
        tempMsgRow.setString("org_code", params.getString("org_code"));
        tempMsgRow.setString(tableEamCode, dsEamRow.getString("eam_code"));
        // eamInfo is a "column name + value" text reused in every message below.
        String eamInfo = checkHelper.getColumnNameAndValue(tempMsgRow, tableEamCode);
        // ******************************************************************
        // 如果资产无效,提示报错并退出
        if (!"y".equals(dsEamRow.getString("is_valid"))) {
            // An asset whose is_valid is not "y" (including null) is rejected before any
            // stock-take lookup.
            String msg = checkHelper.getColumnNotEnableMsg(tempMsgRow, new String[] { "org_code", tableEamCode });
            throw new BusinessException(msg);
        }
        // ******************************************************************
        params.setInt("eam_model_src", dsEamRow.getInt("eam_model_src"));
        params.setString("eam_model_code", dsEamRow.getString("eam_model_code"));
        // Keeps the asset kind, model and full asset row in params for addEamTsModelDt and
        // addOrEditEamTsStockDt during the save.
        params.setObject("ds_eam_row", dsEamRow);
        // ******************************************************************
        // 查找eam_ts_stock_dt中是否已经存在记录
        String sql = " select * from eam_ts_stock_dt \n" + "where org_code=:org_code and ts_code=:ts_code \n"
                + "and eam_model_src=:eam_model_src and eam_code=:eam_code ";
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code", "eam_code" });
        p.setObject("eam_model_src", dsEamRow.getObject("eam_model_src"));
        // The lookup key is org, plan, asset kind and asset code, so the same code under a
        // different kind counts as a different record.
        DataRow dsTsRow = masterDaoHelper.selectOne(sql, p);
        if (dsTsRow != null) {
            // 记录已存在，判断盘点状态是否已盘点（ts_stock_stat=1），
            // 是则根据confirm_already_ts判断是否进行提示操作
            int tsStockStat = dsTsRow.getInt("ts_stock_stat");
            // The confirmation flag counts only when it is present and exactly "y"; any other
            // value behaves as unconfirmed.
            boolean confirmFlag = (params.existsAndNotEmpty(CONFIRM_ALREADY_TS) && "y".equals(params.getString(CONFIRM_ALREADY_TS)));
            // Re-scanning an already counted asset (ts_stock_stat 1) raises a confirm prompt with
            // the previous counter and time. The client resends with confirm_already_ts=y to allow
            // a recount.
            if (!confirmFlag && tsStockStat == 1) {
                // 进行提示
                String tsFactDateStr = formatHelper.formatDateTime(dsTsRow.getDate("ts_fact_date"));
                String msg = messageHelper.getAsFormat("eam.msg.0468", eamInfo, dsTsRow.getString("ts_fact_by"), tsFactDateStr);
                throw new ClientConfirmException(CONFIRM_ALREADY_TS, msg);
            }
            else {
                // Reached both for uncounted existing rows and for confirmed recounts; either way
                // the save is enabled.
                excuteSave = "y";
                params.setString("excute_save", excuteSave);
            }
            // 判断当前选中的型号是不是要盘点的型号
            DataTable mdDetailsTable = params.getObject(MD_DETAILS_TABLE, DataTable.class);
            DataRow selRow = mdDetailsTable.get(0);
            String curEamModelCode = dsEamRow.getString("eam_model_code");
            int curEamModelSrc = dsEamRow.getInt("eam_model_src");
            // If the scanned asset's model and source equal the selected row's, the selection
            // stays as it is. Otherwise the full model list is reloaded so the selection can
            // switch to the scanned model.
            boolean notNeedMatch = (selRow.getString("eam_model_code").equals(curEamModelCode) && selRow.getInt("eam_model_src") == curEamModelSrc);
            if (!notNeedMatch) {
                DataTable allModelDtTable = queryTsModelDt(params).getObject(MD_DETAILS_TABLE, DataTable.class);
                getEamCodeShowInfo(params, dsEamRow, allModelDtTable);
            }
        } else {
            // Loaded before the conflict checks so getEamCodeShowInfo can switch the selection
            // after they pass.
            DataTable allModelDtTable = queryTsModelDt(params).getObject(MD_DETAILS_TABLE, DataTable.class);
            // 不存在，检查是否跟其他盘点计划有冲突
            sql = " select a.ts_code from eam_ts_stock_dt a \n" + "left join eam_ts_hd h on a.org_code=h.org_code and a.ts_code=h.ts_code"
                    + " where a.org_code=:org_code and a.ts_code <> :ts_code \n" + "and a.eam_model_src=:eam_model_src and a.eam_code=:eam_code \n"
                    + "and h.ts_stat in (1,2)";
            // The parameter row is reused and cleared first, so no bind values from the earlier
            // lookup leak into this query.
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code", "eam_code" });
            p.setObject("eam_model_src", dsEamRow.getObject("eam_model_src"));
            DataRow otherDataRow = masterDaoHelper.selectOne(sql, p);
            // The asset already appears in another plan of this org whose header ts_stat is 1 or
            // 2; the message names the first such plan found.
            if (otherDataRow != null) {
                // 提示与其他盘点计划有冲突
                String msg = messageHelper.getAsFormat("eam.msg.0469", eamInfo, otherDataRow.getString("ts_code") // 冲突盘点计划编号
                );
                throw new BusinessException(msg);
            }
            // 其他检查
            p.clear();
            p.setString("org_code", params.getString("org_code"));
            // The range rules are keyed by the plan header's tss_code, not by ts_code.
            p.setString("tss_code", eamTsHdRow.getString("tss_code"));
            p.setString("eam_info", checkHelper.getColumnNameAndValue(tempMsgRow, tableEamCode));
            // Throws BusinessException when range rules exist and none of them covers the asset.
            checkEamIsInTsRange(p, dsEamRow);
            boolean confirmFlag = (params.existsAndNotEmpty(CONFIRM_OUT_RANG_TS) && "y".equals(params.getString(CONFIRM_OUT_RANG_TS)));
            // Even after the range check passes, an asset not yet in this plan's stock rows needs
            // an explicit CONFIRM_OUT_RANG_TS=y from the client before the save is enabled.
            if (!confirmFlag) {
                String msg = messageHelper.getAsFormat("eam.msg.0471",
                        eamInfo);
                throw new ClientConfirmException(CONFIRM_OUT_RANG_TS, msg);
            }
            else {
                excuteSave = "y";
                params.setString("excute_save", excuteSave);
            }
            this.getEamCodeShowInfo(params, dsEamRow, allModelDtTable);
        }
    }

    /**
     * 校验盘点的资产信息是否符合盘点范围下
     * 
     * @param params
     * @param dsEamRow
     */
    private void checkEamIsInTsRange(DataRow params, DataRow dsEamRow) {
        // eam_info is precomputed by the caller so the error message can name the asset.
        String eamInfo = params.getString("eam_info");
        String queryTsSchRg = "select org_code, tss_code, seq, eam_model_src,eam_model_code, store_code, storesub_code, storerack_code, \n"
                + "storeloc_code, eam_code \n" + "from eam_ts_sch_rg \n" + "where org_code = :org_code and tss_code = :tss_code ";
        DataTable tsSchRgTable = masterDaoHelper.select(queryTsSchRg, params);
        // A plan with no range rules places no restriction, so the method returns without
        // checking.
        if (tsSchRgTable.isNotEmpty()) {
            boolean isMatch = false;
            List<DataRowImpl> dsSchRgList = tsSchRgTable.getRows();
            // Each rule row is an AND of field conditions in which an empty field matches
            // anything; the asset is in range as soon as one row matches every field.
            for (DataRowImpl dsSchRg : dsSchRgList) {
                //eam_model_src尝试匹配 - 配置计划为空或者类型一致
                boolean isEamModelSrcMatch = false;
                if (dsSchRg.existsAndNotEmpty("eam_model_src")) {
                    isEamModelSrcMatch = dsSchRg.getInt("eam_model_src") == dsEamRow.getInt("eam_model_src");
                }
                else {
                    isEamModelSrcMatch = true;
                }
                //eam_model_code尝试匹配 - 配置计划为空或者型号一致
                boolean isEamModelCodeMatch = false;
                if (dsSchRg.existsAndNotEmpty("eam_model_code")) {
                    isEamModelCodeMatch = dsSchRg.getString("eam_model_code").equals(dsEamRow.getString("eam_model_code"));
                }
                else {
                    isEamModelCodeMatch = true;
                }
                //store_code尝试匹配 - 配置计划为空或者仓库一致
                boolean isStoreMatch = false;
                if (dsSchRg.existsAndNotEmpty("store_code")) {
                    isStoreMatch = dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"));
                }
                else {
                    isStoreMatch = true;
                }
                //storesub_code尝试匹配 - 配置计划为空或者资产所在仓管和子仓和仓库一致
                boolean isStoresubMatch = false;
                // Sub-store, rack and location rules also require the store codes to agree, and
                // the asset must have that field filled. For example, a rule with store S1 and
                // rack R2 does not match an asset on rack R2 of store S2.
                if (dsSchRg.existsAndNotEmpty("storesub_code")) {
                    if (dsEamRow.existsAndNotEmpty("storesub_code") // 资产有仓管
                            && dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"))// 仓库相同
                            && dsSchRg.getString("storesub_code").equals(dsEamRow.getString("storesub_code"))// 仓管相同
                    ) {
                        isStoresubMatch = true;
                    }
                }
                else {
                    isStoresubMatch = true;
                }
                //storerack_code尝试匹配 - 配置计划为空或者资产所在仓架和仓库一致
                boolean isStorerackMatch = false;
                if (dsSchRg.existsAndNotEmpty("storerack_code")) {
                    if (dsEamRow.existsAndNotEmpty("storerack_code") // 资产有仓架
                            && dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"))// 仓库相同
                            && dsSchRg.getString("storerack_code").equals(dsEamRow.getString("storerack_code"))// 仓架相同
                    ) {
                        isStorerackMatch = true;
                    }
                }
                else {
                    isStorerackMatch = true;
                }
                //storeloc_code尝试匹配 - 配置计划为空或者资产所在货位和仓库一致
                boolean isStorelocMatch = false;
                if (dsSchRg.existsAndNotEmpty("storeloc_code")) {
                    if (dsEamRow.existsAndNotEmpty("storeloc_code") // 资产有货位
                            && dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"))// 仓库相同
                            && dsSchRg.getString("storeloc_code").equals(dsEamRow.getString("storeloc_code"))// 货位相同
                    ) {
                        isStorelocMatch = true;
                    }
                }
                else {
                    isStorelocMatch = true;
                }
                //eam_code尝试匹配 - 配置计划为空或者资产code一致
                boolean isEamCodeMatch = false;
                if (dsSchRg.existsAndNotEmpty("eam_code")) {
                    if (dsEamRow.existsAndNotEmpty("eam_code") && dsSchRg.getString("eam_code").equals(dsEamRow.getString("eam_code"))) {
                        isEamCodeMatch = true;
                    }
                }
                else {
                    isEamCodeMatch = true;
                }
                // Worked example: a rule with only eam_model_src=2 set matches every tool asset,
                // because every other field is empty and counts as a match.
                isMatch = (isEamModelSrcMatch && isEamModelCodeMatch && isStoreMatch && isStoresubMatch && isStorerackMatch && isStorelocMatch && isEamCodeMatch);
                if (isMatch) {
                    break;
                }
            }
            // isMatch keeps the result of the last row checked, so it is true only if the loop
            // broke on a match.
            if (!isMatch) {
                String message = messageHelper.getAsFormat("eam.msg.0470", eamInfo, params.getString("tss_code"));
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 设置当前选中的已盘点型号为被盘点到的型号
     * 
     * @param params
     * @param dsEamRow
     * @param allModelDtTable
     */
    public void getEamCodeShowInfo(DataRow params, DataRow dsEamRow, DataTable allModelDtTable) {
        // Replaces the selected first row of md_details_table with the scanned asset's model row,
        // so the client shows the model that was actually scanned.
        DataTable md_details_table = params.getObject(MD_DETAILS_TABLE, DataTable.class);
        DataRow selRow = md_details_table.get(0);
        String curEamModelCode = dsEamRow.getString("eam_model_code");
        int curEamModelSrc = dsEamRow.getInt("eam_model_src");
        String curStoreCode = dsEamRow.getString("store_code");
        // The key compared here is model code, source and store; selection is left alone when all
        // three already match.
        if (selRow.getString("eam_model_code").equals(curEamModelCode) && selRow.getInt("eam_model_src") == curEamModelSrc
                && selRow.getString("store_code").equals(curStoreCode)) {
            return;
        }
        int rownum = 0;
        // rownum counts the row's 0-based position in allModelDtTable. For example, a match on the
        // third row stores "2" in the row's rownum field.
        for (DataRowImpl row : allModelDtTable.getRows()) {
            if (row.getString("eam_model_code").equals(curEamModelCode) && row.getInt("eam_model_src") == curEamModelSrc//
                    && row.getString("store_code").equals(curStoreCode)) {
                // 当前型号已在列表中
                md_details_table.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                md_details_table.add(row);
                break;
            }
            rownum++;
        }
    }

    /**
     * 保存盘点
     * 
     * @param params
     */
    @MasterTransactional
    public void saveTakeStockById(DataRow params) {
        // Saves only when checkBeforeSave enabled it through excute_save=y; otherwise the call
        // does nothing.
        boolean excuteSaveFlag = (params.existsAndNotEmpty("excute_save") && "y".equals(params.getString("excute_save")));
        if (!excuteSaveFlag) {
            return;
        }
        // 更新盘点计划表eam_ts_hd的单据状态，更新为“执行中”
        updateEamTsHd(params);
        DataRow saveTsModelDtRet = addEamTsModelDt(params);
        addOrEditEamTsStockDt(params, saveTsModelDtRet);
        updateEamTsModelDt(params, saveTsModelDtRet);
        // 保存之后查询表单显示数据
        dealDataAfterSave(params);
        // Per-scan working keys are removed so the next scan reloads them. The out-of-range
        // confirmation is also cleared so each new asset must be confirmed again.
        params.remove("eam_ts_hd_row");
        params.remove("ds_eam_row");
        params.remove(CONFIRM_OUT_RANG_TS);
    }

    private void dealDataAfterSave(DataRow params) {
        // 校验当前选中型号是否完成盘点
        // 查询获取已盘点数量
        this.getSelMdDtInfo(params);
        DataTable mdDtTable = params.getObject(MD_DETAILS_TABLE, DataTable.class);
        DataRow selMdDtRow = mdDtTable.get(0);
        long notTsTotalCount = selMdDtRow.getLong(NOT_TS_TOTAL_COUNT);
        // Stays on the current model while it still has uncounted assets.
        if (notTsTotalCount > 0) {
            return;
        }
        DataTable tsModelDtTable = this.queryTsModelDt(params).getObject(MD_DETAILS_TABLE, DataTable.class);
        // Only seqs with at least one uncounted row appear in the grouped result, so a model with
        // none is absent.
        DataTable notTsCountTable = queryNotTsCountOfTsDt(params, tsModelDtTable);
        // Picks the first other model that still has uncounted rows. The current seq is excluded
        // even though its count is already known to be zero.
        Optional<DataRowImpl> notTsOpt = notTsCountTable.stream()//
                .filter(e -> e.getLong("not_ts_count") > 0 && e.getLong("seq") != selMdDtRow.getLong("seq")).findFirst();
        if (notTsOpt.isPresent()) {
            // 存在未完成盘点的型号
            DataRow notTsRow = notTsOpt.get();
            Optional<DataRowImpl> nextModelDtOpt = tsModelDtTable.stream()//
                    .filter(e -> e.getLong("seq") == notTsRow.getLong("seq")).findFirst();
            // When the chosen seq is missing from the visible model list, for example filtered out
            // by store permissions, the plan is reported as done.
            if (nextModelDtOpt.isPresent()) {
                DataTable newEamDetailsTable = new DataTable();
                newEamDetailsTable.add(nextModelDtOpt.get());
                params.setObject(MD_DETAILS_TABLE, newEamDetailsTable);
            }
            else {
                params.setString("all_hd_done", "y");
            }
        }
        else {
            //所有型号盘点完成
            params.setString("all_hd_done", "y");
        }
    }

    private DataTable queryNotTsCountOfTsDt(DataRow params, DataTable tsModelDtTable) {
        // The distinct seq list is bound to the IN clause; it comes from the same
        // permission-filtered model query.
        List<Long> seqList = tsModelDtTable.stream().map(e -> e.getLong("seq")).distinct().collect(Collectors.toList());
        String sql = " select count(1) not_ts_count,a.seq \n" + " from eam_ts_stock_dt a where a.org_code=:org_code and a.ts_code=:ts_code"//
                + " and a.ts_stock_stat=0 "//
                + " and a.seq in (:seq_list) "//
                + " group by a.seq";
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
        p.setObject("seq_list", seqList);
        DataTable countTable = masterDaoHelper.select(sql, p);
        return countTable;
    }

    private void addOrEditEamTsStockDt(DataRow params, DataRow saveTsModelDtRet) {
        DataRow daEamRow = params.getObject("ds_eam_row", DataRow.class);
        // 添加eam_ts_stock_dt表数据
        long curModelDtSeq = saveTsModelDtRet.getLong("cur_model_dt_seq");
        String sql = "select a.* \n" + "from eam_ts_stock_dt a \n" + "where org_code = :org_code and ts_code = :ts_code \n"
                + " and eam_model_src = :eam_model_src \n" + " and eam_code = :eam_code \n";
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
        BsUtils.setColumnCodeAndValueFromRow(p, daEamRow, new String[] { "eam_model_src", "eam_code" });
        DataRow existsTsStockRow = masterDaoHelper.selectOne(sql, p);
        // A new stock row gets the next sub_seq under its seq. Worked example: existing sub_seq
        // values 1 to 4 give 5; no rows at all give 1.
        if (existsTsStockRow == null) {
            DataRow insertRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(insertRow, params, new String[] { "org_code", "ts_code" });
            insertRow.setObject("seq", curModelDtSeq);
            sql = "select max(sub_seq) sub_seq from eam_ts_stock_dt where org_code = :org_code and ts_code = :ts_code and seq=:seq ";
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
            p.setObject("seq", curModelDtSeq);
            DataRow maxSeqRow = masterDaoHelper.selectOne(sql, p);
            long subSeq = 1;
            if (maxSeqRow != null && maxSeqRow.existsAndNotEmpty("sub_seq")) {
                subSeq = maxSeqRow.getLong("sub_seq") + 1;
            }
            insertRow.setObject("sub_seq", subSeq);
            BsUtils.setColumnCodeAndValueFromRow(insertRow, daEamRow,
                    new String[] { "eam_model_src", "store_code", "eam_model_code", "eam_code", "storesub_code", "storerack_code", "storeloc_code" });
            // sys_qty is the quantity the system expected; the scanned asset counts as one found,
            // so diff_qty is 1 - sys_qty, for example 1 when sys_qty is 0.
            int sysQty = getSysQty(daEamRow.getInt("eam_model_src"), daEamRow.getInt("eam_stat"));
            insertRow.setObject("sys_qty", sysQty);
            insertRow.setObject("ts_fact_qty", 1);
            insertRow.setObject("ts_fact_by", requestHelper.getUser().getUserCode());
            insertRow.setObject("ts_fact_date", masterDaoHelper.getServerDateTime());
            insertRow.setObject("diff_qty", NumberUtils.subtract(insertRow.getNumeric("ts_fact_qty"), sysQty));
            insertRow.setObject("ts_stock_stat", 1);
            // Each insert is followed by an ims log entry with log_type "a" and the asset code as
            // doc_code.
            masterDaoHelper.insertTable("eam_ts_stock_dt", insertRow);

            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "a");
            logRow.setObject("log_data", insertRow);
            logRow.setString("doc_code", insertRow.getString("eam_code"));
            masterDaoHelper.insertImsLog(logRow);
        }
        else {
            // The existing row is marked counted again with ts_fact_qty 1, and diff_qty is
            // recomputed against the sys_qty already stored in that row.
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("ts_fact_qty", 1);
            updateRow.setObject("diff_qty", NumberUtils.subtract(updateRow.getNumeric("ts_fact_qty"), existsTsStockRow.getNumeric("sys_qty")));
            updateRow.setObject("ts_stock_stat", 1);
            updateRow.setObject("ts_fact_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("ts_fact_date", masterDaoHelper.getServerDateTime());
            // The listed columns of the existing row, including the key columns, are handed to the
            // helper together with the new values before updateTable runs.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, existsTsStockRow,
                    new String[] { "ts_code", "seq", "sub_seq", "org_code", "ts_fact_qty", "diff_qty", "ts_stock_stat", "ts_fact_by" });
            masterDaoHelper.updateTable("eam_ts_stock_dt", updateRow);

            DataRow logRow = new DataRowImpl();
            // Updates are logged with log_type "m" and the asset code as doc_code.
            logRow.setString("log_type", "m");
            logRow.setObject("log_data", updateRow);
            logRow.setString("doc_code", existsTsStockRow.getString("eam_code"));
            masterDaoHelper.insertImsLog(logRow);
        }
    }

    /**
     * Returns 0 only for the three listed pairs of asset source and status, and 1 for every other
     * pair. For example, (1, 11) gives 0 and (1, 8) gives 1.
     */
    public int getSysQty(int eamModelSrc, int eamStat) {
        int sysQty = 1;
        if (eamModelSrc == 1 && eamStat == 11) {
            sysQty = 0;
        }
        else if (eamModelSrc == 2 && eamStat == 8) {
            sysQty = 0;
        }
        else if (eamModelSrc == 3 && eamStat == 8) {
            sysQty = 0;
        }
        return sysQty;
    }

    /**
     * 更新盘点型号表
     * 
     * @param params
     * @param saveTsModelDtRet
     */
    private void updateEamTsModelDt(DataRow params, DataRow saveTsModelDtRet) {
        // Only a model row that existed before this save needs updating; a freshly inserted one
        // already has is_bts set to "y".
        String needUpdateModelDt = saveTsModelDtRet.getString("need_update_model_dt");
        if (!"y".equals(needUpdateModelDt)) { return; }
        DataRow curTsModelDtRow = saveTsModelDtRet.getObject("cur_ts_model_dt_row", DataRow.class);
        // Skips the write when is_bts is already "y", so repeated scans do not re-update the row.
        if (!"y".equals(curTsModelDtRow.getString("is_bts"))) {
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("is_bts", "y");
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, curTsModelDtRow, new String[] { "ts_code", "seq", "org_code", "is_bts" });
            masterDaoHelper.updateTable("eam_ts_model_dt", updateRow);
        }
    }

    /**
     * 添加盘点型号表
     * 
     * @param params
     * @return 返回 cur_model_dt_seq=当前型号的序号
     *         need_update_model_dt=y/n 是否需要更新eam_ts_model_dt=y/n
     *         cur_ts_model_dt_row 当前eam_ts_model_dt的记录
     */
    private DataRow addEamTsModelDt(DataRow params) {
        // Looks up the plan's model row by kind, model code and store. A null store is matched
        // with "is null", because "= :store_code" never matches NULL in SQL.
        DataRow daEamRow = params.getObject("ds_eam_row", DataRow.class);
        DataRow result = DataRowImpl.create();
        long curModelDtSeq = 0;
        String needUpdateModelDt = "n";
        String sql = "select org_code, ts_code, seq, eam_model_src,eam_model_code, store_code, sys_qty, ts_fact_qty, diff_qty,is_bts \n" + "from eam_ts_model_dt \n"
                + "where org_code = :org_code and ts_code = :ts_code \n" + " and eam_model_src = :eam_model_src \n"
                + " and eam_model_code = :eam_model_code\n";
        if (daEamRow.existsAndNotEmpty("store_code")) {
            sql += " and store_code = :store_code \n";
        }
        else {
            sql += " and store_code is null \n";
        }
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
        BsUtils.setColumnCodeAndValueFromRow(p, daEamRow, new String[] { "eam_model_src", "store_code", "eam_model_code" });
        // A missing row means the scanned model was not yet in the plan for that store, so one is
        // added below.
        DataRow tsModelDtRow = masterDaoHelper.selectOne(sql, p);
        if (tsModelDtRow == null) {
            DataRow insertRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(insertRow, params, new String[] { "org_code", "ts_code" });
            BsUtils.setColumnCodeAndValueFromRow(insertRow, daEamRow, new String[] { "eam_model_src", "store_code", "eam_model_code" });
            insertRow.setString("is_bts", "y");
            sql = "select max(seq) seq from eam_ts_model_dt where org_code = :org_code and ts_code = :ts_code ";
            // Reuses the same parameter row; the extra bind values are ignored by this query.
            // Worked example: a highest seq of 4 gives a new seq of 5, and an empty plan gives 1.
            DataRow maxSeqRow = masterDaoHelper.selectOne(sql, p);
            long seq = 1;
            if (maxSeqRow != null && maxSeqRow.existsAndNotEmpty("seq")) {
                seq = maxSeqRow.getLong("seq") + 1;
            }
            insertRow.setObject("seq", seq);
            // The new model row starts with one expected and one counted, so diff_qty is 1 - 1 =
            // 0.
            insertRow.setObject("sys_qty", 1);
            insertRow.setObject("ts_fact_qty", 1);
            insertRow.setObject("diff_qty", NumberUtils.subtract(insertRow.getNumeric("ts_fact_qty"), insertRow.getNumeric("sys_qty")));
            masterDaoHelper.insertTable("eam_ts_model_dt", insertRow);
            curModelDtSeq = seq;
        }
        else {
            curModelDtSeq = tsModelDtRow.getLong("seq");
            needUpdateModelDt = "y";
            result.setObject("cur_ts_model_dt_row", tsModelDtRow);
        }
        // Returns the seq used for the stock row, whether the model row must still be updated,
        // and, when it existed, that row itself.
        result.setObject("cur_model_dt_seq", curModelDtSeq);
        result.setObject("need_update_model_dt", needUpdateModelDt);
        return result;
    }

    /**
     * 如果单据状态为“已创建，未执行”，更新盘点计划表eam_ts_hd的单据状态，更新为“执行中”
     * 
     * @param params
     */
    private void updateEamTsHd(DataRow params) {
        DataRow eamTsHdRow = params.getObject("eam_ts_hd_row", DataRow.class);
        // Only a header at ts_stat 1 moves to 2; a header already at 2 is left alone and no log is
        // written.
        if (eamTsHdRow.getInt("ts_stat") == 1) {
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("ts_stat", 2);
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, eamTsHdRow, new String[] { "org_code", "ts_code", "ts_stat" });
            masterDaoHelper.updateTable("eam_ts_hd", updateRow);
            // 记录业务日志
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "m");
            logRow.setObject("log_data", updateRow);
            // The log's doc_code is the plan code taken from params, not from the header row.
            logRow.setString("doc_code", params.getString("ts_code"));
            masterDaoHelper.insertImsLog(logRow);
        }
    }
}
