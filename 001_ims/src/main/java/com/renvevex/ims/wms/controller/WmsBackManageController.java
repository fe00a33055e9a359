/*
 * REST endpoints under "wms/wmsBackManage" for material-return handling: confirming and
 * QC-confirming return LPNs, inspecting returned material, confirming return batches, and the PDA
 * flows for returns, non-IMS returns and outbound-store cancellation. Most endpoints pass the
 * request Params straight to one injected service and return its DataRow or DataTable. Endpoints
 * that change data first call authorityHelper.checkUrl with "modify" or "confirm" and the
 * request's org_code. The batch endpoints share one pattern: each row or group is processed in its
 * own try block, failures are logged and counted, and the first three error messages are kept.
 * They then return a summary row with result_message, total_count, total_success_count and
 * total_error_count.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackBatchService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCfmService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackInspectService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByLpnService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByMtrlService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackQcCfmService;
import com.renvevex.ims.common.service.wms.backmanage.WmsOutStoreCancelService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBackByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBackByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBackNotImsByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBackNotImsByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaBackNotImsMoMpCancelVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaOutStoreCancelByBatchVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaOutStoreCancelByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaOutStoreCancelByMtrlVoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("wms/wmsBackManage")
public class WmsBackManageController extends BaseController {

    /**
     * Used by every batch loop to log a failed row's exception with its stack trace before the
     * failure is counted and the loop moves on.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private WmsBackCfmService wmsBackCfmService;

    @Autowired
    private AuthorityHelper authorityHelper;

    @Autowired
    private WmsBackQcCfmService wmsBackQcCfmService;

    @Autowired
    private WmsBackInspectService wmsBackInspectService;

    @Autowired
    private WmsBackBatchService wmsBackBatchService;

    @Autowired
    private WmsPdaBackByLpnVoService wmsPdaBackByLpnVoService;

    @Autowired
    private WmsPdaOutStoreCancelByLpnVoService wmsPdaOutStoreCancelByLpnVoService;
    @Autowired
    private WmsPdaOutStoreCancelByMtrlVoService wmsPdaOutStoreCancelByMtrlVoService;
    @Autowired
    private WmsPdaOutStoreCancelByBatchVoService wmsPdaOutStoreCancelByBatchVoService;
    @Autowired
    private WmsOutStoreCancelService wmsOutStoreCancelService;

    @Autowired
    private WmsPdaBackByMtrlVoService wmsPdaBackByMtrlVoService;

    @Autowired
    private WmsBackMtrlByLpnService wmsBackMtrlByLpnService;
    @Autowired
    private WmsBackCommonService wmsBackCommonService;
    @Autowired
    private WmsBackMtrlByMtrlService wmsBackMtrlByMtrlService;

    @Autowired
    private WmsPdaBackNotImsByLpnVoService wmsPdaBackNotImsByLpnVoService;
    @Autowired
    private WmsPdaBackNotImsByMtrlVoService wmsPdaBackNotImsByMtrlVoService;
    @Autowired
    private WmsPdaBackNotImsMoMpCancelVoService wmsPdaBackNotImsMoMpCancelVoService;
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Key under which confirmBack returns the list of rows whose save did not throw, so the caller
     * can tell which selected rows went through.
     */
    public static final String SUCCESS_DATA = "success_data";

    /**
     * 获取PDA手持机中回退单所需的单据类型信息
     *
     * @param params 入参
     * @return 查询结果
     */
    @RequestMapping(value = "/getBillType", method = RequestMethod.POST)
    public DataTable getBillType(@RequestBody Params params) {
        // Read-only lookup, so there is no permission check. The bill types come from the
        // by-material PDA service even though the endpoint serves all PDA return screens.
        return wmsPdaBackByMtrlVoService.getBillType(params);
    }

    /**
     * 根据入参查询现场退料明细物料表中的数据，用于回退调整
     *
     * @param params 入参
     * @return 查询结果
     */
    @RequestMapping(value = "/wmsBackCfm/queryBackCfm", method = RequestMethod.POST)
    public DataRow queryBackCfm(@RequestBody Params params) {
        // Read-only queries like this one skip authorityHelper; only the save and batch endpoints
        // check permissions.
        DataRow result = wmsBackCfmService.queryBackCfm(params);
        return result;
    }

    /**
     * 从现场退料明细物料表中，根据LPN编码和物料编码查询物料的最大退料数据
     *
     * @param params 入参
     * @return 查询结果
     */
    @RequestMapping(value = "/wmsBackCfm/getLpnMtrlMaxQty", method = RequestMethod.POST)
    public DataRow getLpnMtrlMaxQty(@RequestBody Params params) {
        DataRow result = wmsBackCfmService.getLpnMtrlMaxQty(params);
        return result;
    }

    /**
     * 对现场退料LPN的退料数据进行保存（调整）操作
     *
     * @param params 入参
     * @return 保存结果
     */
    @RequestMapping(value = "/wmsBackCfm/saveBackCfm", method = RequestMethod.POST)
    public DataRow saveBackCfm(@RequestBody Params params) {
        // The permission check runs before the service call, so a caller without "modify" rights
        // for this org_code never reaches saveBackCfm.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        DataRow result = wmsBackCfmService.saveBackCfm(params);
        return result;
    }

    /**
     * 对现场退料单的全部LPN确认状态进行批量变更，逐行处理
     * 
     * @param params 入参
     * @return （响应消息、更新总数、成功数、错误条数）
     */
    @RequestMapping(value = "/wmsBackCfm/batchCfm", method = RequestMethod.POST)
    public DataRow batchCfm(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        DataRow result = new DataRowImpl();
        // Checks the header fields before any row is touched. chg_qlty_stat is not read here, so
        // it presumably reaches doSingleBackCfm through params.
        checkHelper.checkParams(params, new String[] { "org_code", "chg_qlty_stat" }, 3L);
        DataTable dsMnLpn = checkHelper.checkParamsAndGetValue(params, "ds_mn_lpn", 1L, DataTable.class);
        // The total is taken before the loop. Each row then increments exactly one of okNum or
        // ngNum, so okNum + ngNum always equals totalCount.
        int totalCount = dsMnLpn.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        for (DataRow dataRow : dsMnLpn.getRows()) {
            try {
                // Each LPN row is confirmed on its own, so one failing row does not stop the rest.
                // For example, 5 rows with rows 2 and 4 throwing gives total 5, success 3, error
                // 2, and a message with two error lines.
                wmsBackCfmService.doSingleBackCfm(dataRow, params);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                // 错误消息最多显示前3条
                if (ngNum <= 3) {
                    // The newline goes only between messages, so the joined text has no leading
                    // blank line.
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        // The message key depends on whether anything failed. Only the error variant gets the
        // collected exception messages appended on a new line.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        // The summary fields match those of batchQcCfm and confirmInspect, so the client can read
        // all three responses the same way.
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * 查询现场退料单质量确认数据
     *
     * @param params 入参
     * @return 查询结果
     */
    @RequestMapping(value = "/wmsBackQcCfm/queryBackQcCfm", method = RequestMethod.POST)
    public DataRow queryBackQcCfm(@RequestBody Params params) {
        DataRow result = wmsBackQcCfmService.queryBackQcCfm(params);
        return result;
    }

    /**
     * 保存现场退料单、明细物料行及其LPN行的Qc状态
     *
     * @param params 入参
     * @return 保存结果
     */
    @RequestMapping(value = "/wmsBackQcCfm/saveBackQcCfm", method = RequestMethod.POST)
    public DataRow saveBackQcCfm(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        DataRow result = wmsBackQcCfmService.saveBackQcCfm(params);
        return result;
    }

    /**
     * 对现场退料单的全部LPN Qc状态进行批量变更，逐行处理
     * 
     * @param params 入参
     * @return （响应消息、更新总数、成功数、错误条数）
     */
    @RequestMapping(value = "/wmsBackQcCfm/batchQcCfm", method = RequestMethod.POST)
    public DataRow batchQcCfm(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        DataRow result = new DataRowImpl();
        // Same flow as batchCfm, but the header must carry chg_qc_stat and each row goes through
        // doSingleBackQcCfm.
        checkHelper.checkParams(params, new String[] { "org_code", "chg_qc_stat" }, 3L);
        DataTable dsMnLpn = checkHelper.checkParamsAndGetValue(params, "ds_mn_lpn", 1L, DataTable.class);
        int totalCount = dsMnLpn.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Rows are processed one at a time. A failing row only adds to ngNum and, for the first
        // three failures, to the error text.
        for (DataRow dataRow : dsMnLpn.getRows()) {
            try {
                wmsBackQcCfmService.doSingleBackQcCfm(dataRow, params);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                // 错误消息最多显示前3条
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        // okNum and ngNum are counted directly here, unlike confirmInspect, which derives the
        // success count by subtraction.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * 查询质检退料单的LPN明细信息
     *
     * @param params 入参
     * @return 查询结果
     */
    @RequestMapping(value = "/wmsBackInspect/queryBackInspect", method = RequestMethod.POST)
    public DataRow queryBackInspect(@RequestBody Params params) {
        DataRow result = wmsBackInspectService.queryBackInspect(params);
        return result;
    }

    /**
     * 查询退料汇总单的物料明细数据
     * 
     * @param params 参数集
     * @return 查询结果（datatable）
     */
    @RequestMapping(value = "/wmsBackBatch/queryBackBatch", method = RequestMethod.POST)
    public DataRow queryBackBatch(@RequestBody Params params) {
        // The service returns a bare DataTable. The controller wraps it under the "datatable" key
        // so the endpoint returns a DataRow like the others.
        DataTable dataTable = wmsBackBatchService.queryBackBatch(params);
        DataRow result = new DataRowImpl();
        result.setObject("datatable", dataTable);
        return result;
    }

    /**
     * 确认现场退料单
     *
     * @param params 入参
     * @return （成功数据、响应消息、总数、成功数、错误条数）
     */
    @RequestMapping(value = "/wmsBackBatch/confirmBack", method = RequestMethod.POST)
    public DataRow confirmBack(@RequestBody Params params) {
        // Confirming needs the "confirm" right rather than "modify", unlike the other
        // data-changing endpoints here.
        authorityHelper.checkUrl("confirm", params.getString("org_code"));

        checkHelper.checkParams(params, new String[] { "org_code", "mn_code", "select_rows" }, 3L);
        // select_rows was validated just above, so its rows can be iterated directly.
        DataTable selectRows = params.getObject("select_rows", DataTable.class);

        // 缺少wms_mod_remain_date的行不允许确认，最多列出前3个mn_inc
        List<Long> errMnInc = new ArrayList<>();
        // This pre-check scans every row but records at most 3 mn_inc values. Any row missing
        // wms_mod_remain_date aborts the whole request before a single save. For example, rows 11,
        // 12, 13 and 14 all missing the date give the message argument "11,12,13".
        for (DataRow selectRow : selectRows.getRows()) {
            if (selectRow.notExistsOrIsEmpty("wms_mod_remain_date") && errMnInc.size() < 3) {
                errMnInc.add(selectRow.getLong("mn_inc"));
            }
        }
        if (errMnInc.size() > 0) {
            String errMnIncStr = errMnInc.stream().map(String::valueOf).collect(Collectors.joining(","));
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1403", errMnIncStr));
        }

        // From here rows are saved one by one, and a failure no longer stops the others.
        int errorCount = 0;
        StringBuilder errMsg = new StringBuilder();
        List<DataRowImpl> dsSuccess = new ArrayList<>(4);
        for (DataRow selectRow : selectRows.getRows()) {
            try {
                // A fresh operateRows is built for each row: header fields from params first, then
                // the row's own fields are added on top.
                DataRow operateRows = DataRowImpl.create();
                operateRows.setInt("pmn_type", params.getInt("pmn_type"));
                operateRows.setString("mn_code", params.getString("mn_code"));
                operateRows.setString("good_to_store_code", params.getString("good_to_store_code"));
                operateRows.setString("bad_to_store_code", params.getString("bad_to_store_code"));
                // Each per-row call also receives the full selected table, not only its own row.
                operateRows.setObject("select_rows", selectRows);
                operateRows.addAll(selectRow);
                // The request key is lpn_mp_stat, but the service receives it as lpn_mp_stat_list.
                operateRows.setObject("lpn_mp_stat_list", params.getObject("lpn_mp_stat"));
                wmsBackBatchService.saveBackBatch(operateRows);
                // A row is added only after saveBackBatch returns without throwing, so this list
                // holds exactly the successful rows. The cast assumes the rows in select_rows are
                // DataRowImpl instances.
                dsSuccess.add((DataRowImpl) selectRow);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                errorCount++;
                // 错误消息最多显示前3条
                if (errorCount <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        DataRow result = new DataRowImpl();
        String message = "";
        if (errorCount == 0) {
            // The success count is derived as the selected row count minus errorCount. For
            // example, 4 rows with 1 failure report 4, 3 and 1.
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", selectRows.size(), selectRows.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", selectRows.size(), selectRows.size() - errorCount, errorCount) + "\n" + errMsg;
        }

        // The successful rows are returned next to the counts under SUCCESS_DATA.
        result.setObject(SUCCESS_DATA, dsSuccess);
        result.setObject("result_message", message);
        result.setInt("total_count", selectRows.size());
        result.setInt("total_success_count", selectRows.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * 汇总批退料数量
     *
     * @param params 参数集
     * @return 汇总结果
     */
    @RequestMapping(value = "/wmsBackBatch/sumOutStockQty", method = RequestMethod.POST)
    public DataRow sumOutStockQty(@RequestBody Params params) {
        // Read-only endpoints under wmsBackBatch hand the request to wmsBackBatchService unchanged
        // and return its row.
        DataRow result = wmsBackBatchService.sumOutStockQty(params);
        return result;
    }

    /**
     * 回退操作的回退数量校验
     *
     * @param params 参数集
     * @return 校验结果
     */
    @RequestMapping(value = "/wmsBackBatch/checkBackModifiedQty", method = RequestMethod.POST)
    public DataRow checkBackModifiedQty(@RequestBody Params params) {
        // A pre-save check that only reports a result. The controller saves nothing here.
        DataRow result = wmsBackBatchService.checkBackModifiedQty(params);
        return result;
    }

    /**
     * 确认前，对现场退料lpn的表单值校验
     *
     * @param params 参数集
     * @return 校验结果
     */
    @RequestMapping(value = "/wmsBackBatch/checkLpn", method = RequestMethod.POST)
    public DataRow checkLpn(@RequestBody Params params) {
        // Called by the client before confirmBack to validate the return LPN form values.
        DataRow result = wmsBackBatchService.checkLpn(params);
        return result;
    }

    /**
     * 按物料分组对退料LPN执行质检
     * 
     * @param params 入参
     * @return （响应消息、总数、成功数、错误条数）
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/wmsBackInspect/confirmInspect", method = RequestMethod.POST)
    public DataRow confirmInspect(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        DataRow result = new DataRowImpl();
        // Only org_code is checked as a header field. The rows to inspect come from ds_rtn_lpn,
        // which is read into a variable still named dsMnLpn.
        checkHelper.checkParams(params, new String[] { "org_code" }, 3L);
        DataTable dsMnLpn = checkHelper.checkParamsAndGetValue(params, "ds_rtn_lpn", 1L, DataTable.class);

        // totalCount is the number of input rows, while failures are later counted in LPNs from
        // the queried table. The success count therefore equals input rows minus LPNs in failed
        // groups.
        int totalCount = dsMnLpn.size();
        int ngNum = 0;
        int ngMsgNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // 1.1 获取传入退料汇总单对应的所有退料LPN
        DataTable mnLpnDataTable = wmsBackInspectService.queryBsMnLpnByMnIncList(dsMnLpn);
        // The raw Map cast is what the method's @SuppressWarnings("unchecked") covers.
        // Collectors.groupingBy throws a NullPointerException if any row's mtrl_code comes back
        // null, which fails the request before any group is inspected.
        Map<String, List<DataRow>> mtrlLpnGroup = (Map) mnLpnDataTable.stream().collect(Collectors.groupingBy(e -> e.getString("mtrl_code")));
        // Each material group is inspected as one unit. If any step for a group throws, all of
        // that group's LPNs count as failed, while other groups continue.
        for (Map.Entry<String, List<DataRow>> entry : mtrlLpnGroup.entrySet()) {
            String mtrlCode = entry.getKey();
            List<DataRow> lpnList = entry.getValue();
            try {
                // 1.2 质检前的自定义接口
                checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsBackMtrlInspectBeforeApi(params, lpnList));
                // 1.3 执行退料物料LPN的质检
                checkHelper.doMasterTransactionWrapper(() -> {
                    // The pre-inspection check runs inside the same wrapper as the inspection and
                    // saving. A check failure therefore stops this group before any QC result is
                    // produced.
                    wmsBackInspectService.checkBeforeInspect(params, mtrlCode, lpnList);
                    DataTable qcRet = wmsBackInspectService.inspectReturnMtrlOfSingleMtrl(params, mtrlCode, lpnList);
                    // When inspectReturnMtrlOfSingleMtrl returns null, saving, pushing and the
                    // after-hook are all skipped, and the group is still counted as successful
                    // because nothing threw.
                    if (qcRet != null) {
                        // 1.4 保存质检结果
                        for (DataRow qcRetRow : qcRet.getRows()) {
                            // Each QC result row is saved before its result is pushed, so a push
                            // always follows a completed save for that row.
                            wmsBackInspectService.saveByQcClAfterInspect(qcRetRow, params);
                            // 1.5 质检完成后推送质检结果
                            wmsBackInspectService.invokePushQcResultAfterInspect(qcRetRow);
                        }
                        // 1.6 质检后的自定义接口
                        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsBackMtrlInspectAfterApi(params, lpnList, qcRet));
                    }
                });
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // For example, groups A with 3 LPNs and B with 2 LPNs, where B throws, add 2 to
                // ngNum and 1 to ngMsgNum. With 5 input rows this reports 5 total, 3 success and 2
                // errors.
                ngNum += lpnList.size();
                // ngMsgNum counts failed groups, not LPNs, so the three-message cap applies per
                // material group.
                ngMsgNum++;
                // 错误消息最多显示前3条
                if (ngMsgNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        // Derived by subtraction because the loop runs over material groups, not over the counted
        // input rows.
        int okNum = totalCount - ngNum;
        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * 按LPN保存PDA出库取消
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaOutStoreCancel/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaOutStoreCancelByLpn(@RequestBody Params params) {
        // An empty result row is created here and passed in; the service fills it and returns it.
        // None of the PDA save endpoints in this controller call authorityHelper.
        DataRow result = DataRowImpl.create();
        return wmsPdaOutStoreCancelByLpnVoService.saveByLpn(params, result);
    }

    /**
     * 查询出库取消的物料
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaOutStoreCancel/queryOutStoreCancelMtrl", method = RequestMethod.POST)
    public DataRow queryOutStoreCancelMtrl(@RequestBody Params params) {
        // The query and its result shape are left entirely to wmsOutStoreCancelService.
        DataRow result = wmsOutStoreCancelService.queryOutStoreCancelMtrlDsTable(params);
        return result;
    }

    /**
     * 按物料保存PDA出库取消
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaOutStoreCancel/saveByMtrl", method = RequestMethod.POST)
    public DataRow savePdaOutStoreCancelByMtrl(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // Same pattern as saveByLpn: the service gets the request plus an empty result row to
        // fill.
        return wmsPdaOutStoreCancelByMtrlVoService.saveByMtrl(params, result);
    }

    /**
     * 按物料查询出库取消的单据
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaOutStoreCancel/queryOutStoreCancelByMtrlDsMn", method = RequestMethod.POST)
    public DataRow queryOutStoreCancelByMtrlDsMn(@RequestBody Params params) {
        // Documents are looked up per material, to pair with the by-material cancel save.
        DataRow result = wmsOutStoreCancelService.queryOutStoreCancelByMtrlDsMn(params);
        return result;
    }

    /**
     * 按批次保存PDA出库取消
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaOutStoreCancel/saveByBatch", method = RequestMethod.POST)
    public DataRow savePdaOutStoreCancelByBatch(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // The batch variant of the outbound cancel save. It fills and returns the supplied empty
        // row.
        return wmsPdaOutStoreCancelByBatchVoService.saveByBatch(params, result);
    }

    /**
     * 查询按批次出库取消的物料
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaOutStoreCancel/queryCancelMtrl", method = RequestMethod.POST)
    public DataRow queryCancelMtrlForOutStore(@RequestBody Params params) {
        // Unlike the other cancel queries, this one is served by the by-batch PDA view service
        // rather than wmsOutStoreCancelService.
        return wmsPdaOutStoreCancelByBatchVoService.queryOutStoreBatchCancelMtrlTable(params);
    }

    /**
     * 更新本地打印参数以便补打
     *
     * @param params 参数集
     * @return 更新结果
     */
    @RequestMapping(value = "/pdaBack/updateBsLocalPrmForReprint", method = RequestMethod.POST)
    public DataRow updateBsLocalPrmForReprint(@RequestBody Params params) {
        DataRowImpl.create();
        // The service result is returned directly; no result row is passed in here.
        return wmsBackMtrlByLpnService.updateBsLocalPrmForReprint(params);
    }

    /**
     * 保存PDA退料单的LPN数据
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaBack/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaBackByLpn(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // The LPN-based PDA return save fills the empty row it is given and returns it.
        return wmsPdaBackByLpnVoService.saveByLpn(params, result);
    }

    /**
     * 根据退料单查询对应的LPN列表，用于PDA手持机中退料回退时校验扫描的LPN编码是否属于该退料单
     * 
     * @param params 参数集
     * @return 退料单下的LPN
     */
    @RequestMapping(value = "/pdaBack/queryBackMtrlDsLpn", method = RequestMethod.POST)
    public DataRow queryBackMtrlDsLpn(@RequestBody Params params) {
        // Supplies the LPN list the PDA checks scanned codes against when rolling back a return.
        return wmsBackMtrlByLpnService.queryBackMtrlDsLpnTable(params);
    }

    /**
     * 保存PDA退料单的物料数据
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaBack/saveByMtrl", method = RequestMethod.POST)
    public DataRow saveBackByMtrl(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // The material-based PDA return save, using the same empty-row pattern.
        return wmsPdaBackByMtrlVoService.saveByMtrl(params, result);
    }

    /**
     * 查询退料单下退料物料
     * 
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaBack/queryBackMtrlByMtrlDsMn", method = RequestMethod.POST)
    public DataRow queryBackMtrlByMtrlDsMn(@RequestBody Params params) {
        // Material-side counterpart of queryBackMtrlDsLpn.
        return wmsBackMtrlByMtrlService.queryBackMtrlByMtrlDsMn(params);
    }

    /**
     * 保存PDA 非IMS退料单的LPN数据
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaBackNotIms/saveByLpn", method = RequestMethod.POST)
    public DataRow savePdaBackNotImsByLpn(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // The non-IMS return flows use their own services but keep the same save-with-empty-row
        // pattern.
        return wmsPdaBackNotImsByLpnVoService.saveByLpn(params, result);
    }

    /**
     * 根据扫描的lpn码查询对应的mo信息
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaBackNotIms/scanLpnFindMo", method = RequestMethod.POST)
    public DataRow notImsScanLpnFindMo(@RequestBody Params params) {
        // The scanned-LPN lookup is served by the same service that saves non-IMS returns by LPN.
        return wmsPdaBackNotImsByLpnVoService.scanLpnQrcodeFindMo(params);
    }

    /**
     * 查询lpn的包装物料明细
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaBackNotIms/queryPackLpnMtrlDt", method = RequestMethod.POST)
    public DataRow notImsQueryPackLpnMtrlDt(@RequestBody Params params) {
        // Lists the packed material detail of an LPN for the non-IMS by-LPN screen.
        return wmsPdaBackNotImsByLpnVoService.showPackMtrlDtTable(params);
    }

    /**
     * 非IMS按物料退回的保存
     *
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaBackNotIms/saveByMtrl", method = RequestMethod.POST)
    public DataRow savePdaBackNotImsByMtrl(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // Saves a non-IMS return by material through the by-material non-IMS service.
        return wmsPdaBackNotImsByMtrlVoService.saveByMtrl(params, result);
    }

    /**
     * 查询非IMS退料的物料明细
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaBackNotIms/queryMoBackMtrlDt", method = RequestMethod.POST)
    public DataRow notImsQueryMoBackMtrlDt(@RequestBody Params params) {
        // Material detail for the non-IMS by-material screen, from the same service that saves it.
        return wmsPdaBackNotImsByMtrlVoService.showBackMtrlDtTable(params);
    }

    /**
     * 按MO退料取消的保存
     * 
     * @param params 参数集
     * @return 保存结果
     */
    @RequestMapping(value = "/pdaBackNotIms/saveByMoMpCancel", method = RequestMethod.POST)
    public DataRow savePdaBackNotImsByMoMpCancel(@RequestBody Params params) {
        DataRow result = DataRowImpl.create();
        // The MO return-cancel save follows the same pattern: the service fills and returns the
        // supplied row.
        return wmsPdaBackNotImsMoMpCancelVoService.saveByMoMpCancel(params, result);
    }

    /**
     * 按MO退料，扫完箱号后查询箱下所有物料
     *
     * @param params 参数集
     * @return 查询结果
     */
    @RequestMapping(value = "/pdaBackNotIms/queryMoLpnMtrlDt", method = RequestMethod.POST)
    public DataRow showNotImsMoMpCancelMtrlTable(@RequestBody Params params) {
        // Detail query that pairs with saveByMoMpCancel and is served by the same service.
        return wmsPdaBackNotImsMoMpCancelVoService.showNotImsMoMpCancelMtrlTable(params);
    }
}
