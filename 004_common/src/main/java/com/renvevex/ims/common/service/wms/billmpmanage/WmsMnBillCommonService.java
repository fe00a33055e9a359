/*
 * Runs the warehouse inbound-reservation document (wms_mn) through its life: status moves,
 * per-line validation before and after save, Excel import post-processing, in-warehouse
 * received-quantity and inspection reporting, and stock-quantity lookups. Nearly every operation
 * first calls checkPmnAuditStat to load the header row by org_code and pmn_code and to check its
 * type and audit status, and later steps work from that loaded row. Status changes build an update
 * row, write it to wms_mn, then write an IMS log and a document log. The material check after save
 * leaves bs_mn_mtrl_row in the shared checkParams, and the allocation check reads it, so the
 * material check must run first.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

//wms入库预约单功能扣
public class WmsMnBillCommonService extends BaseService {

    /**
     * Used by internalInspect to log each failed inspection row before it is counted or rethrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(WmsMnBillCommonService.class);

    //批量错误时,只显示前3个异常信息
    private static final int ERROR_MESSAGE_COUNT = 3;
    /**
     * Supplies the bsp132 (bonded out mode) and bsp035 (bonded control type) strategy values; the
     * bonded checks only run when bsp132 is 1, and the material checks also need bsp035 to be 2.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Decides whether an imported mtrl_lev value is a valid code; initImportMtrlFlDay falls back
     * to level 3 when it is not.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Builds the batch result rows returned to callers, generates new pmn_code values and stores
     * document log entries.
     */
    @Autowired
    private BsService bsService;
    /**
     * Only used by clearPmnVmStockData to clear the VM stock tied to a closed document.
     */
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    /**
     * Supplies the set of overdue LPNs that getMnCustomStockQty uses for its remaining-shelf-life
     * filter.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    /**
     * Does the actual inspection work for each material row passed in by internalInspect.
     */
    @Autowired
    private WmsRoCommonService wmsRoCommonService;

    /**
     * 【btn-inrf】仓内已收货量汇报
     * 参数:org_code,pmn_code,pmn_tb_qty,this_pmn_tb_qty,confirm_this_pmn_tb_qty
     *
     * @param arg
     * @return 批量操作结果
     */
    @MasterTransactional
    public DataRow internalReportRealAmount(DataRow arg) {
        // The batch result always counts one item, so errorCount is either 0 or 1.
        int errorCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        // Any exception from the checks or the update is caught below and returned as a failed
        // batch result instead of being thrown to the caller.
        try {
            // The check type is passed as it stands to the parameter check; all five quantity and
            // key columns are required.
            long checkType = 3L;
            checkHelper.checkParams(arg, new String[]{"org_code", "pmn_code", "pmn_tb_qty", "this_pmn_tb_qty", "confirm_this_pmn_tb_qty"}, checkType);
            //验证编辑与编辑所属仓库权限
            authorityHelper.checkUrl("confirm", arg.getString("org_code"));

            //验证单据类型与审核状态
            checkPmnAuditStat(arg, 1, new int[]{2});
            // pmn_tb_qty is the value the page last read; the new total is built from it, not
            // re-read from the database.
            BigDecimal pmn_tb_qty = arg.getNumeric("pmn_tb_qty");
            BigDecimal this_pmn_tb_qty = arg.getNumeric("this_pmn_tb_qty");
            BigDecimal confirm_this_pmn_tb_qty = arg.getNumeric("confirm_this_pmn_tb_qty");
            //页面传过来的实际数量与数据库确认的数量是否一致(如果不一致提示用户刷新界面)
            if (NumberUtils.notEqual(confirm_this_pmn_tb_qty, this_pmn_tb_qty)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1472", confirm_this_pmn_tb_qty));
            }
            // Only pmn_tb_qty changes; for example a stored 40 and a reported 15 give a new
            // pmn_tb_qty of 55.
            DataRow updated_mn_row = DataRowImpl.create();
            updated_mn_row.setNumeric("pmn_tb_qty", NumberUtils.add(pmn_tb_qty, this_pmn_tb_qty));
            // Copies org_code, pmn_code and the old pmn_tb_qty from the request as old values so
            // the update is keyed on the row the page saw.
            BsUtils.setOldColumnCodeAndValueFromRow(updated_mn_row, arg, new String[]{"org_code", "pmn_code", "pmn_tb_qty"});
            masterDaoHelper.updateTable("wms_mn", updated_mn_row);
            // The document log gets the same update row, so the log shows the new quantity and the
            // old values.
            this.insertBsDocLog(updated_mn_row, "EVT_WMS00043");
        } catch (Exception ex) {
            // The message starts with a newline so it lines up with the multi-line format of other
            // batch results.
            errorCount = 1;
            errorMsg.append("\n");
            errorMsg.append(ex.getMessage());
        }
        return bsService.getBatchOperationMsgRow(1, errorCount, errorMsg.toString());
    }

    /**
     * 【btn-inkg】获取库检货品数据
     * 参数:org_code,pmn_code 可选择:mtrl_code(操作来源为pda时)
     *
     * @param args
     * @return
     */
    public DataTable getInspectData(DataRow args) {
        // When from_pda is present, mtrl_code also becomes required, because the PDA path inspects
        // one material at a time.
        checkHelper.checkParams(args, new String[]{"org_code", "pmn_code"}, 3L);
        if (args.exists("from_pda")) {
            checkHelper.checkParams(args, new String[]{"mtrl_code"}, 3L);
        }
        // A separate query row is used so that mn_code, which the later queries need, can be added
        // without changing the caller's arguments.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(args, new String[]{"org_code", "mtrl_code", "pmn_code"});
        queryParams.setString("mn_code", args.getString("pmn_code"));
        // The header must be of type 11 and already in status 2 (the status confirmRow sets)
        // before inspection data can be read.
        DataRow wms_mn_row = checkPmnAuditStat(args, 11, new int[]{2});
        //验证是否已分配货品:bs_mn下发bs_mn_lpn
        String column_msg = checkHelper.getColumnNameAndValue(wms_mn_row, "pmn_code");
        // The first gate requires at least one received LPN for the document, narrowed to the
        // PDA's material when from_pda is set; the error message names the same columns.
        StringBuilder query = new StringBuilder();
        query.append("  select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:pmn_code \n");
        if (args.exists("from_pda")) {
            query.append(" and mtrl_code =:mtrl_code \n");
            column_msg = checkHelper.getColumnNameAndValue(wms_mn_row, new String[]{"pmn_code", "mtrl_code"});
        }
        // This check binds the caller's args, which hold pmn_code, so the query uses :pmn_code
        // rather than :mn_code.
        boolean detail_not_empty = masterDaoHelper.hasData(query.toString(), args);
        BusinessAssertion.isTrue(detail_not_empty,
                messageHelper.getAsFormat("common.detail.not.empty", column_msg + messageHelper.get("bs.msg.0626")));
        //验证是否启用库检
        StringBuilder queryOqcSql = new StringBuilder();
        // The second gate requires at least one material line whose wms_mn_mtrl row has enable_oqc
        // set to 'y', joined on org_code, mn_code and seq.
        queryOqcSql.append(" select 1  from bs_mn_mtrl a \n");
        queryOqcSql.append(" inner join wms_mn_mtrl b on a.org_code = b.org_code \n");
        queryOqcSql.append(" and a.mn_code=b.mn_code and a.seq = b.seq \n");
        queryOqcSql.append("where a.org_code =:org_code and a.mn_code =:mn_code and b.enable_oqc ='y' \n");
        if (queryParams.exists("from_pda")) {
            queryOqcSql.append("  and a.mtrl_code =:mtrl_code \n");
        }
        boolean exist_oqc_mtrl_flag = masterDaoHelper.hasData(queryOqcSql.toString(), queryParams);
        BusinessAssertion.isTrue(exist_oqc_mtrl_flag, messageHelper.getAsFormat("wms.msg.0760", column_msg));

        //执行库检:查询出启用库检且已收货的货品
        String query_sql = " with tmp_qcmtrl as ( \n" + //先只查启用库检的货品
                " select distinct mtrl_code \n" +
                " from bs_mn_mtrl a \n" +
                " inner join wms_mn_mtrl b on a.org_code=b.org_code  and a.mn_code=b.mn_code and a.seq=b.seq \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mn_code \n" +
                " and b.enable_oqc ='y' \n" +
                " ) \n" +
                "select a.mtrl_code,c.mtrl_name,c.mtrl_desc,sum(a.lpn_init_qty-a.bk_qty) smqc_qty, \n" +
                " a.org_code,a.mn_code \n" +
                " from bs_mn_lpn a \n" +
                " left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc \n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mn_code \n" +
                " and a.is_out_qc ='y' \n" +
                " and (b.mn_inc is null or (b.out_qc_code is null) and b.out_qc_stat = 0 ) \n" + //只要没有库检结果则均可继续库检
                " and exists(select 1 from tmp_qcmtrl x where a.mtrl_code=x.mtrl_code) \n" +
                " group by a.org_code,a.mn_code,a.mtrl_code,c.mtrl_name,c.mtrl_desc \n";
        // Results are grouped by material, so each row is one material that can be inspected.
        DataTable inspectData = masterDaoHelper.select(query_sql, queryParams);
        //如果是来自pda,需要筛选出本次操作的mtrl
        if (args.exists("from_pda")) {
            // The rows are filtered in memory and the table is refilled, so the returned table
            // keeps its columns but holds only the PDA's material.
            String pda_mtrl_code = args.getString("mtrl_code");
            Collection<DataRowImpl> this_mtrl_list = inspectData.subRows(row -> StringUtils.equals(row.getString("mtrl_code"), pda_mtrl_code));
            inspectData.clearRows();
            inspectData.addRows(this_mtrl_list);
        }
        // An empty result means nothing is left to inspect (every line already has a result), and
        // this throws instead of returning an empty table.
        BusinessAssertion.isTrue(inspectData.isNotEmpty(),
                messageHelper.getAsFormat("wms.msg.0761",
                        column_msg));
        return inspectData;
    }

    /**
     * 仓内库检汇报
     * 参数:org_code,pmn_code,inspect_mtrl_list(待库检货品明细)
     *
     * @param args
     * @return
     */
    public DataRow internalInspect(DataRow args) {
        // Inspection reporting is refused outright when QC is not enabled for the system.
        boolean enableQcFlag = grantHelper.enableQc();
        BusinessAssertion.isTrue(enableQcFlag, checkHelper.getSystemNotAuthOptMsg("qc"));
        checkHelper.checkDataRow(args, new String[]{"org_code", "pmn_code", "inspect_mtrl_list"}, 3L);
        // Like getInspectData, this requires a type-11 header in status 2; the loaded row provides
        // the keys copied into each material row.
        DataRow wms_mn_row = checkPmnAuditStat(args, 11, new int[]{2});
        DataTable inspectMtrlTable = args.getObject("inspect_mtrl_list", DataTable.class);
        int errorCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        // Rows are processed one by one and each failure is handled on its own, so earlier rows
        // that succeeded are not undone by a later failure in the loop.
        for (DataRow mtrlRow : (List<DataRow>) (List) inspectMtrlTable.getRows()) {
            try {
                // Each material row takes mn_code from the header's pmn_code and takes org_code
                // and cust_code from the header, so request values for these are overwritten.
                mtrlRow.setString("mn_code", wms_mn_row.getString("pmn_code"));
                BsUtils.setColumnCodeAndValueFromRow(mtrlRow, wms_mn_row, new String[]{"org_code", "cust_code"});
                wmsRoCommonService.executeInspectRow(mtrlRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // A PDA request handles one material, so its first failure is rethrown rather than
                // folded into a batch message.
                if (args.exists("from_pda")) {
                    throw ex;
                }
                // All failures are counted but only the first ERROR_MESSAGE_COUNT messages are
                // kept; for example five failures give errorCount 5 with three messages joined by
                // newlines.
                errorCount++;
                //只有前3条异常
                if (errorCount <= ERROR_MESSAGE_COUNT) {
                    errorMsg.append(errorMsg.length() > 0 ? ("\n" + ex.getMessage()) : ex.getMessage());
                }
            }
        }
        // The total is the size of the submitted list, so the caller can work out successes as
        // total minus errorCount.
        return bsService.getBatchOperationMsgRow(inspectMtrlTable.size(), errorCount, errorMsg.toString());
    }


    /**
     * 按单号验证审核状态
     *
     * @param dataRow
     * @param pmnType
     * @param statValues
     * @return
     */
    public DataRow checkPmnAuditStat(DataRow dataRow, int pmnType, int[] statValues) {
        // The key columns may come from current or old values, so the same check works on insert
        // rows, update rows and plain request rows.
        DataRow checkMnParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkMnParams, dataRow, new String[]{"org_code", "pmn_code"});
        // Loads the wms_mn row (check type 1L) and returns it, so callers use database values
        // rather than what the request claims.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkMnParams, 1L);
        // The pmn_type check makes sure a document of one type cannot be run through another
        // type's operation.
        checkHelper.checkStat(wmsMnRow, "pmn_code", "pmn_type", pmnType);
        // statValues lists every allowed status, for example {1, 2} lets unSubmitRow undo either a
        // submit or a confirm.
        checkHelper.checkStat(wmsMnRow, "pmn_code", "pmn_audit_stat", statValues);
        return wmsMnRow;
    }


    //region 更新前主表验证方法

    /**
     * 入库预约单保存前验证
     *
     * @param event
     * @param pmnType
     */
    public void checkBeforeUpdateRowForWmsMn(UpdateRowEventObject event, int pmnType) {
        //新增补充编号信息
        if ("insert".equals(event.getUpdateType())) {
            // New headers get their pmn_code from the WMS_PMN_CODE numbering rule; any value the
            // client sent is replaced.
            this.setPmnCode(event.getCurrentRow());
        } else {
            //只有在单据为编制的情况才能修改
            this.checkPmnAuditStat(event.getCurrentRow(), pmnType, new int[]{0});
        }
    }
    //endregion

    //region 明细表保存前验证

    public void checkBeforeUpdateRowForBsMnStore(UpdateRowEventObject event) {
        // Deleting a store line needs no bonded check.
        if ("delete".equals(event.getUpdateType())) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        DataRow checkStoreParams = DataRowImpl.create();
        // The store key may come from current or old values, so edits that keep the store code
        // still have a key to check.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkStoreParams, currentRow, new String[]{"org_code", "store_code"});
        //验证bsp132保税货品出库模式为货品模式下，货主是否与入库单的货主一致
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkStoreParams);
        // The bonded store check applies only when the bsp132 strategy is 1; any other value skips
        // it.
        if (1 != bsp132) {
            return;
        }
        // The header's is_bonded decides which check type is passed to the bs_store check; the
        // numeric check types are passed as they stand.
        String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");
        long checkType = 524289L;
        if ("y".equals(mainIsBonded)) {
            checkType = 1048577L;
        }
        checkHelper.checkData("bs_store", checkStoreParams, checkType);
    }

    /**
     * Runs after a store-line Excel import and marks rows in place through _error_message_ rather
     * than throwing, so other rows still import.
     */
    public void checkAfterImportBsMnStoreBonded(DataRow importParams, DataRow result) {
        //验证bsp132保税货品出库模式为货品模式下，货主是否与入库单的货主一致
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(importParams);
        if (1 != bsp132) {
            return;
        }
        String hdIsBonded = DataRowUtils.getStringOrOld(importParams, "is_bonded");
        // The message is chosen by the opposite bonded flag: a header of 'y' picks bs.msg.0778 and
        // a header of 'n' picks bs.msg.0779.
        String bondedMsg = "y".equals(hdIsBonded) ? "n" : "y";
        String msgKey = "y".equals(bondedMsg) ? "bs.msg.0779" : "bs.msg.0778";
        DataTable importExcelData = result.getObject("result_data", DataTable.class);
        importExcelData.forEach(importRow -> {
            // Rows that already failed an earlier import check keep their first message.
            if (importRow.existsAndNotEmpty("_error_message_")) {
                return;
            }
            //验证bsp132保税货品出库模式为货品模式下，货主是否与入库单的货主一致
            if (StringUtils.equals(hdIsBonded, importRow.getString("is_bonded"))) {
                return;
            }
            String errorMsg = messageHelper.getAsFormat(msgKey, importRow.getString("store_code"));
            importRow.setString("_error_message_", errorMsg);
        });
    }

    //endregion

    //region 明细表保存后验证

    /**
     * 入库单货主明细与主表保税验证
     *
     * @param checkParams org_code,mn_code,is_bonded
     */
    public void checkBsMnStoreForAfterSave(DataRow checkParams) {
        // Like the pre-save check, this is skipped unless bsp132 is 1.
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkParams);
        if (1 != bsp132) {
            return;
        }
        // The query looks for any store line whose store bonded flag is the opposite of the
        // header; the left join followed by the filter on b.is_bonded leaves out lines whose store
        // row is missing.
        final String query_sql = " select a.store_code,b.is_bonded from bs_mn_store a \n" +
                " left join bs_store b on a.org_code = b.org_code and a.store_code = b.store_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mn_code \n" +
                " and b.is_bonded =:reverse_is_bonded \n";
        String isBonded = DataRowUtils.getStringOrOld(checkParams, "is_bonded");
        String reverseBonded = "y".equals(isBonded) ? "n" : "y";
        // reverse_is_bonded is written into the caller's checkParams, so the row is changed for
        // later users; a header of 'y' searches for 'n' stores.
        checkParams.setString("reverse_is_bonded", reverseBonded);
        // Only the first bad store is reported; the check stops at one.
        DataRow storeRow = masterDaoHelper.selectOne(query_sql, checkParams);
        if (storeRow == null) {
            return;
        }
        String msgKey = "y".equals(reverseBonded) ? "bs.msg.0779" : "bs.msg.0778";
        throw new BusinessException(messageHelper.getAsFormat(msgKey, storeRow.getString("store_code")));
    }

    /**
     * 入库单货品保存后验证
     *
     * @param checkParams org_code,mn_code,is_bonded
     */
    public void checkBsMnMtrlForAfterSave(DataRow checkParams) {
        // Materials with no wms_bs_mtrl row are treated as not bonded ('n') through the case
        // expression.
        String querySql = "select a.*, \n" +
                " case when b.org_code is null then N'n' else b.is_bonded end is_bonded \n" +
                " from bs_mn_mtrl a \n" +
                " left join wms_bs_mtrl b on a.org_code = b.org_code  and a.mtrl_code = b.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mn_code \n";
        DataTable bsMnMtrlData = masterDaoHelper.select(querySql, checkParams);
        // An empty row is still stored so that checkBsMnMtrlOptsForAfterSave can read
        // bs_mn_mtrl_row; with it empty, any allocation line is then rejected as having no
        // material.
        if (bsMnMtrlData.isEmpty()) {
            checkParams.setObject("bs_mn_mtrl_row", DataRowImpl.create());
            return;
        }
        /*如果货品保税为y时:验证bsp035货品绑定为是,bsp132保税货品出库模式为货品模式下，货主是否与入库单的货主一致
        如果货品保税为n时:验证 bsp035货品绑定为是的货品,需要控制货品已启用保税的数据*/
        int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkParams);
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkParams);
        // The per-material bonded check is only on when bsp132 is 1 and bsp035 is 2 together.
        boolean checkMtrlBondedFlag = (1 == bsp132 && 2 == bsp035);
        //当前表头非需要检查的保税的数据
        String isBonded = DataRowUtils.getStringOrOld(checkParams, "is_bonded");
        String reverseBonded = "y".equals(isBonded) ? "n" : "y";
        // A header of 'y' gives reverse 'n' and picks wms.msg.0738; a header of 'n' picks
        // wms.msg.0739.
        String msgKey = "y".equals(reverseBonded) ? "wms.msg.0739" : "wms.msg.0738";
        Set<String> mtrlKeySet = new HashSet<>();
        DataRow bsMnMtrlResultRow = CaseSensitiveDataRowImpl.create();
        // The lambda throws BusinessException on the first bad line, which stops the loop and
        // skips storing results in checkParams.
        bsMnMtrlData.forEach(mtrlRow -> {
            String mtrlCode = mtrlRow.getString("mtrl_code");
            String mtrlBonded = mtrlRow.getString("is_bonded");
            //验证货品保税与表头是否一致
            if (checkMtrlBondedFlag && !StringUtils.equals(isBonded, mtrlBonded)) {
                throw new BusinessException(messageHelper.getAsFormat(msgKey, mtrlCode));
            }
            // A material code may appear only once per document; a second line with the same code
            // fails even when seq differs.
            if (mtrlKeySet.contains(mtrlCode)) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(mtrlRow, new String[]{"mtrl_code"}));
            }
            // The quantity rule is audit_uncmp_qty = tn_qty - audit_cmp_qty, for example tn_qty 10
            // and audit_cmp_qty 4 require audit_uncmp_qty 6.
            BigDecimal tn_qty = mtrlRow.getNumeric("tn_qty");
            BigDecimal unCmpQty = mtrlRow.getNumeric("audit_uncmp_qty");
            BigDecimal cmpQty = mtrlRow.getNumeric("audit_cmp_qty");
            //应收量与完成量、未完成量验证
            if (NumberUtils.notEqual(unCmpQty, NumberUtils.subtract(tn_qty, cmpQty))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0798", mtrlCode, unCmpQty));
            }
            mtrlKeySet.add(mtrlCode);
            // Each line's tn_qty is stored under a key built from mn_code, seq and mtrl_code; the
            // allocation check rebuilds the same key to compare totals.
            bsMnMtrlResultRow.setNumeric(BsUtils.getKey(mtrlRow, new String[]{"mn_code", "seq", "mtrl_code"}), tn_qty);
        });
        // Both the full material table and the key-to-tn_qty row are left in checkParams for the
        // checks that follow.
        checkParams.setObject("bs_mn_mtrl", bsMnMtrlData);
        checkParams.setObject("bs_mn_mtrl_row", bsMnMtrlResultRow);
    }

    /**
     * 保存后分配界面时:bs_mn_mtrl与bs_mn_opts库存档案同步
     *
     * @param checkParams
     */
    public void checkBsMnMtrlOptsForAfterSave(DataRow checkParams) {
        //验证货品数量与分配库存
        String sql = "with tmp_opts as ( \n" +
                " select seq,sum(sku_mn_qty) sku_mn_qty_s from bs_mn_opts  where org_code=:org_code and mn_code=:mn_code group by seq \n" +
                ") \n" +
                "select a.*,b.sku_mn_qty_s from bs_mn_opts a left join tmp_opts b on a.seq = b.seq \n" +
                "where a.org_code=:org_code and a.mn_code=:mn_code \n";
        DataTable bsMnOptsData = masterDaoHelper.select(sql, checkParams);
        // No allocation lines means nothing to check, whatever ptm_oppt is.
        if (bsMnOptsData.isEmpty()) {
            return;
        }
        String mnCode = checkParams.getString("mn_code");
        // ptm_oppt must be present in checkParams; a value of 0 rejects any allocation lines at
        // all.
        int ptmOppt = checkParams.getInt("ptm_oppt");
        if (0 == ptmOppt) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0456", mnCode));
        }
        // For pmn_type 11 seq is part of the duplicate key, so the same material, lot and SKU may
        // repeat across lines; other types allow each combination only once per document.
        String[] optsKeyArr = BsUtils.checkColumnEquals(checkParams, "pmn_type", new Object[]{11}) ? new String[]{"seq", "mtrl_code", "lotno", "sku_code"} : new String[]{"mtrl_code", "lotno", "sku_code"};
        String[] mnMtrlKeyArr = new String[]{"mn_code", "seq", "mtrl_code"};
        // Set by checkBsMnMtrlForAfterSave earlier in the same save; if absent this row is null
        // and the first emptiness check fails.
        DataRow bsMnMtrlRow = checkParams.getObject("bs_mn_mtrl_row", DataRow.class);
        Set<String> optsKeySet = new HashSet<>();
        bsMnOptsData.forEach(row -> {
            String mtrlCode = row.getString("mtrl_code");
            String skuCode = row.getString("sku_code");
            String lotno = row.getString("lotno");
            long seq = row.getLong("seq");
            String lotnoSkuCodeKey = BsUtils.getKey(row, optsKeyArr);
            String mnMtrlKey = BsUtils.getKey(row, mnMtrlKeyArr);
            //货品与货品分配数据不存在,说明前台页面被删除货品的情况
            if (bsMnMtrlRow.isEmpty() || bsMnMtrlRow.notExists(mnMtrlKey)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0457", seq, mtrlCode));
            }
            //ptm_oppt为1时,不能指定sku
            if (1 == ptmOppt && StringUtils.isNotBlank(skuCode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0458", mnCode));
            } else if (3 == ptmOppt && StringUtils.isNotBlank(lotno)) {
                //ptm_oppt为3时,不能指定批号
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
            } else if (StringUtils.isBlank(skuCode) && StringUtils.isBlank(lotno)) {
                throw new BusinessException(messageHelper.get("wms.msg.0453"));
            }
            //验证货品是否批号管理
            DataRow bsMtlrRow = checkHelper.checkData("bs_mtrl", row, 1L);
            //如果存在批号,则需要验证货品
            if (StringUtils.isNotBlank(lotno)) {
                // A lot number is rejected for materials whose mg_type is 2.
                checkHelper.checkStatNot(bsMtlrRow, "mtrl_code", "mg_type", 2);
            }
            if (StringUtils.isNotBlank(skuCode)) {
                // A SKU code is only allowed on materials with is_use_sku set to 'y'.
                boolean isUseSku = "y".equals(bsMtlrRow.getString("is_use_sku"));
                BusinessAssertion.isTrue(isUseSku, messageHelper.getAsFormat("bs.msg.0043", mtrlCode));
            }
            //验证重复货品
            if (optsKeySet.contains(lotnoSkuCodeKey)) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(row, optsKeyArr));
            }
            // tnQty is compared with the seq total, not the single row's quantity; for example seq
            // 1 with tn_qty 10 passes with allocation rows of 6 and 4.
            BigDecimal tnQty = bsMnMtrlRow.getNumeric(mnMtrlKey);
            BigDecimal skuMnQtys = row.getNumeric("sku_mn_qty_s");
            //验证应收总量是否一致
            if (NumberUtils.notEqual(tnQty, skuMnQtys)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0452", mtrlCode, skuMnQtys, tnQty));
            }
            // The key is only recorded after all checks pass, so a duplicate is reported on its
            // second occurrence.
            optsKeySet.add(lotnoSkuCodeKey);
        });
    }


    /**
     * 保税货品导入后处理方法
     *
     * @param importParams
     * @param result
     */
    public void checkAfterImportBsMnMtrlBonded(DataRow importParams, DataRow result) {
        // Only org_code is copied for the strategy lookups, so strategy values are read per
        // organization here.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(importParams, new String[]{"org_code"});
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(queryParams);
        int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(queryParams);
        // Bonded mismatches are only flagged when bsp132 is 1 and bsp035 is 2, matching
        // checkBsMnMtrlForAfterSave.
        boolean checkBonded = (1 == bsp132 && 2 == bsp035);
        //当前导入数据
        String mainIsBonded = DataRowUtils.getStringOrOld(importParams, "is_bonded");
        DataTable importExcelData = result.getObject("result_data", DataTable.class);
        String reverseBonded = "y".equals(mainIsBonded) ? "n" : "y";
        String msgKey = "y".equals(reverseBonded) ? "wms.msg.0739" : "wms.msg.0738";
        // Failures are written to _error_message_ and the row is skipped rather than thrown, so
        // one bad row does not stop the import.
        importExcelData.forEach(importRow -> {
            String mtrlCode = importRow.getString("mtrl_code");
            if (importRow.existsAndNotEmpty("_error_message_")) {
                return;
            }
            //如果货品保税为y时:验证bsp035货品绑定为是
            //如果货品保税为n时:验证 bsp035货品绑定为是的货品,需要控制货品已启用保税的数据
            if (checkBonded && !StringUtils.equals(mainIsBonded, importRow.getString("is_bonded"))) {
                // A header of 'y' picks wms.msg.0738 for a non-bonded material; a header of 'n'
                // picks wms.msg.0739.
                importRow.setString("_error_message_", messageHelper.getAsFormat(msgKey, mtrlCode));
                return;
            }
            // All derived quantities start equal to tn_qty, so a new line with tn_qty 10 gets
            // audit_uncmp_qty 10, which keeps the post-save rule that uncompleted equals tn_qty
            // minus completed.
            BigDecimal tnQty = importRow.getNumeric("tn_qty");
            //应收量,未完成量,完成量不相等验证使用
            importRow.setNumeric("tn_qty_s", tnQty);
            importRow.setNumeric("audit_uncmp_qty", tnQty);
            importRow.setNumeric("nn_qty", tnQty);
            importRow.setNumeric("nn_qty_s", tnQty);
            importRow.setString("main_code", mtrlCode);
            //货品导入时,需要根据单据设置保质期天数
            initImportMtrlFlDay(importParams, importRow);
            //如果存在需要重新赋予质量状态
            if (importParams.existsAndNotEmpty("qlty_stat")) {
                importRow.setObject("qlty_stat", importParams.getObject("qlty_stat"));
            }
            //返回库存数
            importRow.setNumeric("stock_qty", getStockQty(importRow));
            // qlty_stat is removed after the lookup, which also drops any qlty_stat the import row
            // already had.
            importRow.remove("qlty_stat");
        });
    }
    //endregion

    //region 操作

    public void submitRow(DataRow params, DataRow dataRow) {
        // Submitting requires status 0 and the type given in params; the header is read again from
        // the database.
        checkPmnAuditStat(dataRow, params.getInt("pmn_type"), new int[]{0});
        // The store-line check only runs when params ask for it with is_check_bs_mn_store 'y'; the
        // material check always runs.
        if (BsUtils.checkColumnEquals(params, "is_check_bs_mn_store", new Object[]{"y"})) {
            //需验证货主明细不能为空
            checkBsMnStoreNotEmpty(dataRow);
        }
        //检查明细不能为空
        checkBsMnMtrlNotEmpty(dataRow);
        // The update row sets status 1 and the submit user and time; the IMS log and document log
        // then record the same row.
        DataRow updateParams = this.getSubmitParams(dataRow);
        masterDaoHelper.updateTable("wms_mn", updateParams);
        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.submit"));
        this.insertBsDocLog(updateParams, "EVT_BS00034");
    }

    private DataRow getSubmitParams(DataRow wmsMnRow) {
        DataRow updateParams = new DataRowImpl();
        // Old values of pmn_audit_stat and post_by are copied from the loaded row next to the new
        // ones, so the update and the logs carry before and after values.
        updateParams.setObject("pmn_audit_stat", 1);
        // A request with no user leaves post_by null instead of failing.
        updateParams.setObject("post_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsMnRow, new String[]{"pmn_audit_stat", "post_by", "org_code", "pmn_code"});
        return updateParams;
    }

    public void confirmRow(DataRow params, DataRow dataRow) {
        // Confirming requires status 1, so a document must be submitted before it is confirmed.
        checkPmnAuditStat(dataRow, params.getInt("pmn_type"), new int[]{1});
        DataRow updateParams = this.getConfirmParams(dataRow);
        masterDaoHelper.updateTable("wms_mn", updateParams);
        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.confirm"));
        this.insertBsDocLog(updateParams, "EVT_BS00035");
    }

    /**
     * Mirrors getSubmitParams: status 2 with audit_by and audit_date, plus old values for the key
     * and the changed columns.
     */
    private DataRow getConfirmParams(DataRow wmsMnRow) {
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("pmn_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsMnRow, new String[]{"pmn_audit_stat", "audit_by", "org_code", "pmn_code"});
        return updateParams;
    }

    public void unSubmitRow(DataRow params, DataRow dataRow) {
        // Unsubmit accepts status 1 or 2 and steps back one status each call, so a confirmed
        // document needs two calls to reach status 0.
        checkPmnAuditStat(dataRow, params.getInt("pmn_type"), new int[]{1, 2});
        // Any LPN already received under the document blocks the rollback.
        this.checkBsMnLpnMustEmpty(dataRow);
        DataRow updateParams = this.getUnSubmitParams(dataRow);
        masterDaoHelper.updateTable("wms_mn", updateParams);
        String reason = params.getString("reason");
        // The reason is stored against the document's global_id in bs_unapply_log and is also
        // appended to the IMS log remark after a colon.
        this.insertBsUnapplyLog(dataRow, reason);
        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit") + messageHelper.get("common.colon") + reason);
        this.insertBsDocLog(updateParams, "EVT_BS00031");
    }

    private DataRow getUnSubmitParams(DataRow wmsMnRow) {
        DataRow updateParams = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsMnRow, new String[]{"pmn_audit_stat", "org_code", "pmn_code"});
        // Only one branch applies because both read the loaded row's status: 1 goes to 0 and
        // clears post_by and post_date, 2 goes to 1 and clears audit_by and audit_date, keeping
        // the earlier user as old_post_by or old_audit_by.
        if (1 == wmsMnRow.getInt("pmn_audit_stat")) {
            updateParams.setObject("old_post_by", wmsMnRow.getObject("post_by"));
            updateParams.setObject("pmn_audit_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
        }
        if (2 == wmsMnRow.getInt("pmn_audit_stat")) {
            updateParams.setObject("old_audit_by", wmsMnRow.getObject("audit_by"));
            updateParams.setObject("pmn_audit_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
        }
        return updateParams;
    }

    //关闭单据
    public void closeDocRow(DataRow params, DataRow dataRow) {
        // Closing accepts submitted or confirmed documents (status 1 or 2) and sets status 3.
        checkPmnAuditStat(dataRow, params.getInt("pmn_type"), new int[]{1, 2});
        // Must run before the update so a document with pending receipts is left unchanged.
        this.checkMnExistNotRcvMtrl(dataRow);
        DataRow updateParams = this.getCloseDocParams(dataRow);
        masterDaoHelper.updateTable("wms_mn", updateParams);
        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.closedoc"));
        this.insertBsDocLog(updateParams, "EVT_BS00030");
        //清理关联VM库存数据
        this.clearPmnVmStockData(dataRow);
    }

    //检查有无未收货货品
    public void checkMnExistNotRcvMtrl(DataRow wmsMnRow) {
        final String pmnCode = wmsMnRow.getString("pmn_code");
        int rcvType = wmsMnRow.getInt("rcv_type");
        // Only receipt types 1 and 2 are checked; documents of any other rcv_type close without
        // this check.
        if (Arrays.asList(new Integer[]{1, 2}).contains(rcvType)) {
            // An LPN with lpn_out_stat 1 and is_rcv 'n' counts as shipped but not received, and
            // one such LPN blocks closing.
            String querySql = " select 1 from bs_mn_lpn \n" +
                    " where org_code=:org_code and mn_code=:pmn_code \n" +
                    " and lpn_out_stat =1 and is_rcv ='n'  \n";
            BusinessAssertion.isFalse(masterDaoHelper.hasData(querySql, wmsMnRow),
                    messageHelper.getAsFormat("wms.msg.0460", pmnCode));
        }
    }

    /**
     * Builds the status-3 update with closing user and time; old values are taken for the key
     * columns, pmn_audit_stat and close_by.
     */
    public DataRow getCloseDocParams(DataRow wmsMnRow) {
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("pmn_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsMnRow, new String[]{"org_code", "pmn_code", "pmn_audit_stat", "close_by"});
        return updateParams;
    }

    //region cn:清理入库单

    //清理入库单关联VM单数据
    public void clearPmnVmStockData(DataRow wmsMnRow) {
        // Documents without a vm_store_code have no VM stock, so nothing is called.
        if (wmsMnRow.notExistsOrIsEmpty("vm_store_code")) {
            return;
        }
        // The clear request is keyed by org_code and the document's pmn_code as mn_code, with a
        // fixed opt_src_type of 107.
        DataRow clearVmStockRow = DataRowImpl.create();
        clearVmStockRow.setString("org_code", wmsMnRow.getString("org_code"));
        clearVmStockRow.setString("mn_code", wmsMnRow.getString("pmn_code"));
        clearVmStockRow.setInt("opt_src_type", 107);
        wmsMoCommonService.clearMnVmStockData(clearVmStockRow);
    }

    //endregion

    //endregion

    //region 业务方法


    /**
     * cn:根据货品code与返回lpn库存总量
     *
     * @param dataRow
     * @return
     */
    public BigDecimal getStockQty(DataRow dataRow) {
        // org_code and mtrl_code are required on the passed row.
        this.checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mtrl_code"}, 3L);
        StringBuilder querySql = new StringBuilder();
        // Counts only stock with a positive quantity, loc_stat 1, qlty_stat above 1 and not
        // scrapped; an exact qlty_stat filter is added only when the row carries one.
        querySql.append(" select sum(lpn_qty) stock_qty from bs_lpn_stock \n");
        querySql.append(" where org_code =:org_code \n");
        querySql.append(" and mtrl_code =:mtrl_code \n");
        querySql.append(" and lpn_qty > 0 \n");
        querySql.append(" and loc_stat =1 \n");//验证上架状态
        querySql.append(" and qlty_stat >1 \n");//排除物理锁
        querySql.append(" and is_scrap='n' \n");//排除报废
        if (dataRow.existsAndNotEmpty("qlty_stat")) {
            querySql.append("and qlty_stat=:qlty_stat ");
        }
        DataRow row = this.masterDaoHelper.selectOne(querySql.toString(), dataRow);
        // A missing result row gives zero.
        return row == null ? BigDecimal.ZERO : row.getNumeric("stock_qty");
    }


    /**
     * cn:获取自定义条件下的库存数
     *
     * @param importParams 必须存在:org_code-tran_cls_code。可选:cust_code-sup_code
     * @param importRow
     * @return
     */
    public void getMnCustomStockQty(DataRow importParams, DataRow importRow) {
        // Both keys are required; importRow only supplies mtrl_code, and the result is written
        // back to its stock_qty instead of returned.
        this.checkHelper.checkDataRow(importParams, new String[]{"org_code", "tran_cls_code"}, 3L);
        final String prefix = "cls_opts_type_";
        DataRow queryParams = DataRowImpl.create();
        // All import parameters are copied first so that sup_code and cust_code can be bound as
        // query parameters.
        queryParams.addAll(importParams);
        queryParams.setString("org_code", importParams.getString("org_code"));
        queryParams.setString("tran_cls_code", importParams.getString("tran_cls_code"));
        queryParams.setString("mtrl_code", importRow.getString("mtrl_code"));
        final String querySql = "select cls_opts_type,cls_opts_value from wms_tran_cls_opts where org_code =:org_code and tran_cls_code =:tran_cls_code";
        DataTable clsOptDataTable = this.masterDaoHelper.select(querySql, queryParams);
        // Each option from the transaction class is stored as cls_opts_type_<type>, and the
        // filters below read those entries by type number.
        clsOptDataTable.forEach(clsRow -> {
            queryParams.setObject(prefix + clsRow.getObject("cls_opts_type"), clsRow.getObject("cls_opts_value"));
        });
        StringBuilder queryStockSql = new StringBuilder();
        queryStockSql.append(" select lpn_id,lpn_qty,is_rc from bs_lpn_stock \n");
        queryStockSql.append(" where org_code =:org_code \n");
        queryStockSql.append(" and mtrl_code =:mtrl_code \n");
        queryStockSql.append(" and lpn_qty > 0 \n");
        queryStockSql.append(" and loc_stat = 1 \n");//验证上架状态
        queryStockSql.append(" and qlty_stat >1 \n");//排除物理锁
        //验证供应商(sup_code)是否有绑定数据,有的话需要指定
        String checkSup = DataRowUtils.getStringOrDef(queryParams, prefix + 7, "n");
        if ("y".equals(checkSup)) {
            if (importParams.existsAndNotEmpty("sup_code")) {
                queryStockSql.append("and sup_code =:sup_code \n");
            } else {
                queryStockSql.append("and sup_code is null \n");
            }
        }
        //验证客户(cust_code)是否有绑定数据,有的话需要指定
        String checkCust = DataRowUtils.getStringOrDef(queryParams, prefix + 6, "n");
        if ("y".equals(checkCust)) {
            if (importParams.existsAndNotEmpty("cust_code")) {
                queryStockSql.append("and cust_code =:cust_code \n");
            } else {
                queryStockSql.append("and cust_code is null \n");
            }
        }
        //验证质量状态(qlty_stat)是否有绑定数据,有的话需要指定
        int checkQltyStat = 2;//未绑定时默认为2
        if (queryParams.existsAndNotEmpty(prefix + 1)) {
            String val = queryParams.getString(prefix + 1);
            if (CoreUtils.isInteger(val)) {
                checkQltyStat = Integer.parseInt(val);
            }
        }
        if (checkQltyStat != 4) {
            queryStockSql.append(" and qlty_stat =:qlty_stat \n");
            queryParams.setInt("qlty_stat", checkQltyStat);
        }
        //验证报废状态(is_scrap)是否有绑定数据,有的话需要指定
        String checkSrap = DataRowUtils.getStringOrDef(queryParams, prefix + 3, "n");
        if (!StringUtils.equals("yn", checkSrap)) {
            queryStockSql.append(" and is_scrap =:is_scrap \n");
            queryParams.setString("is_scrap", checkSrap);
        }
        //验证逾期状态(checkOverdue)是否有绑定数据,有的话需要指定验证
        String checkOverdue = DataRowUtils.getStringOrDef(queryParams, prefix + 4, "n");
        if (!StringUtils.equals("yn", checkOverdue)) {
            queryParams.setDate("current_date", masterDaoHelper.getServerDateTime());
            if ("y".equals(checkOverdue)) {
                queryStockSql.append(" and exp_date <=:current_date ");
            } else {
                queryStockSql.append(" and (exp_date is null or exp_date >:current_date) ");
            }
        }
        //验证退回品(is_rc)是否有绑定数据,有的话需要指定验证
        String checkRc = DataRowUtils.getStringOrDef(queryParams, prefix + 2, "n");
        if (!StringUtils.equals("yn", checkRc)) {
            if ("n".equals(checkRc)) {
                queryStockSql.append(" and is_rc = 'n' ");
            } else {
                queryStockSql.append(" and is_rc = 'y' ");
            }
        }
        DataTable lpnDataTable = this.masterDaoHelper.select(queryStockSql.toString(), queryParams);
        // With no candidate LPNs the shelf-life lookup is skipped and stock is zero.
        if (lpnDataTable.isEmpty()) {
            importRow.setNumeric("stock_qty", BigDecimal.ZERO);
            return;
        }
        //验证剩余效期(checkMsd)是否有绑定数据,有的话需要指定验证
        String checkMsd = DataRowUtils.getStringOrDef(queryParams, prefix + 5, "n");
        DataRow checkMsdParams = DataRowImpl.create();
        checkMsdParams.setString("aorg_code", queryParams.getString("org_code"));
        checkMsdParams.setObject("amtrl_codes", Collections.singletonList(queryParams.getString("mtrl_code")));
        checkMsdParams.setString("a_get_over_flg", "y");
        DataTable overTimeLpnSet = wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(checkMsdParams);
        Set<String> msdSet = overTimeLpnSet.stream().map(row -> row.getString("lpn_id")).collect(Collectors.toSet());
        BigDecimal stockQty = BigDecimal.ZERO;
        //经过筛选后重新算出库存数
        for (DataRow lpnRow : lpnDataTable.getRows()) {
            boolean isOverFlag = msdSet.contains(lpnRow.getString("lpn_id"));
            // 'y' keeps only LPNs in the overdue set, 'n' keeps only LPNs outside it, and any
            // other value keeps all; for example with 'n', LPNs of 5 and 3 where the 3 is overdue
            // give 5.
            if (("y".equals(checkMsd) && !isOverFlag) || "n".equals(checkMsd) && isOverFlag) {
                continue;
            }
            stockQty = NumberUtils.add(stockQty, lpnRow.getNumeric("lpn_qty"));
        }
        importRow.setNumeric("stock_qty", stockQty);
    }


    public void setSubModelKeyCode(UpdateRowEventObject event) {
        // Child rows on insert get mn_code, while updates set old_mn_code so the child is matched
        // on its existing key.
        boolean isInsert = "insert".equals(event.getUpdateType());
        DataRow parentRow = event.getParentRow();
        String columnCode = isInsert ? "mn_code" : "old_mn_code";
        // The parent's pmn_code or its old value is used, so a header being inserted passes along
        // the code setPmnCode just assigned.
        String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
        event.getCurrentRow().setString(columnCode, mnCode);

    }

    /**
     * cn:货品导入时,需要根据单据设置保质期天数
     *
     * @param importParams
     * @param importRow
     */
    public void initImportMtrlFlDay(DataRow importParams, DataRow importRow) {
        // Without a fl_day_map on the import params the row's fl_day is left as it is.
        if (importParams.notExistsOrIsEmpty("fl_day_map")) {
            return;
        }
        Map<String, Integer> flDayMap = importParams.getObject("fl_day_map", Map.class);
        if (flDayMap == null || flDayMap.isEmpty()) {
            return;
        }
        boolean updateFlag = false;
        //判断是否有赋值fl_day对应列
        String key = BsUtils.getImportColumnKey(importParams, "fl_day");
        if (StringUtils.isNotBlank(key) && importRow.existsAndNotEmpty("_original_data_")) {
            DataRow originalRow = importRow.getObject("_original_data_", DataRow.class);
            updateFlag = originalRow.notExistsOrIsEmpty(key);
        } else {
            //本次导入没有导入fl_day列
            updateFlag = true;
        }
        if (updateFlag) {
            // A missing mtrl_lev defaults to 3, and a value the column map does not know is also
            // reset to 3.
            int mtrlLev = DataRowUtils.getIntOrDef(importRow, "mtrl_lev", 3);
            if (!columnMapHelper.contain("mtrl_lev", mtrlLev)) {
                mtrlLev = 3;
            }
            /*保质期天数变更:需求选择出库规则、指定保质期天数。导入货品明细时的保质期天数=A
            需求：导入货品明细时，如果用户在导入excel中指定了保质期天数B，则将当前保质期天数由A变更成B*/
            int flDay = flDayMap.getOrDefault(String.valueOf(mtrlLev), 1);
            importRow.setInt("fl_day", flDay);
        }
    }


    /**
     * 入库单记录日志
     *
     * @param updateParams
     */
    public void insertBsDocLog(DataRow updateParams, String evtCode) {
        // The log body takes org_code and pmn_code from current or old values, so it works for
        // both new-value and old-value update rows.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "pmn_code"));
        bsLogDto.getBody().setInt("doc_src_type", 1);
        // The whole update row, old values included, is attached under a wms_mn section.
        bsLogDto.add("wms_mn").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    public void insertImsLog(DataRow updateParams, String remark) {
        // Stores an 'm'-type IMS log whose data is the update row and whose remark is the button
        // text passed by the caller.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "pmn_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    //endregion

    //region 私有方法块

    private void checkBsMnMtrlNotEmpty(DataRow wmsMnRow) {
        // The message names the document and the empty detail, in the same format as
        // checkBsMnStoreNotEmpty.
        String pmnCodeMsg = checkHelper.getColumnNameAndValue(wmsMnRow, "pmn_code");
        String querySql = "select 1 from bs_mn_mtrl where org_code=:org_code and mn_code=:pmn_code ";
        // Binds the loaded header row, so :pmn_code comes from the database value of the document.
        boolean detailNotEmpty = masterDaoHelper.hasData(querySql, wmsMnRow);
        BusinessAssertion.isTrue(detailNotEmpty,
                messageHelper.getAsFormat("wms.msg.0737", pmnCodeMsg, messageHelper.get("bs.msg.0576")));
    }

    private void checkBsMnStoreNotEmpty(DataRow wmsMnRow) {
        String pmnCodeMsg = checkHelper.getColumnNameAndValue(wmsMnRow, "pmn_code");
        String querySql = "select 1 from bs_mn_store where org_code=:org_code and mn_code=:pmn_code ";
        boolean detailNotEmpty = masterDaoHelper.hasData(querySql, wmsMnRow);
        BusinessAssertion.isTrue(detailNotEmpty,
                messageHelper.getAsFormat("wms.msg.0737", pmnCodeMsg, messageHelper.get("bs.msg.0575")));
    }

    /**
     * Opposite of the two emptiness checks: any received LPN under the document makes this fail.
     */
    private void checkBsMnLpnMustEmpty(DataRow wmsMnRow) {
        String pmnCodeMsg = checkHelper.getColumnNameAndValue(wmsMnRow, "pmn_code");
        String querySql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:pmn_code ";
        boolean detailNotEmpty = masterDaoHelper.hasData(querySql, wmsMnRow);
        BusinessAssertion.isFalse(detailNotEmpty, messageHelper.getAsFormat("wms.msg.0731", pmnCodeMsg));
    }

    /**
     * 设置入库预约单号
     *
     * @param wmsMnRow
     */
    private void setPmnCode(DataRow wmsMnRow) {
        // The code is generated per organization by the WMS_PMN_CODE rule and overwrites pmn_code
        // on the row being inserted.
        DataRow createCodeParams = DataRowImpl.create();
        createCodeParams.setString("org_code", wmsMnRow.getString("org_code"));
        createCodeParams.setString("dn_rule_code", "WMS_PMN_CODE");
        wmsMnRow.setString("pmn_code", bsService.createCode(createCodeParams));
    }
    //endregion

    private void insertBsUnapplyLog(DataRow dataRow, String reason) {
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The log key comes from the unapplylog_inc sequence, and the record points to the
        // document by its global_id.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }
}
