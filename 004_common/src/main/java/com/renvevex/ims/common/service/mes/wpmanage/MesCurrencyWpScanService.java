/*
 * Handles label scanning for work reporting: it checks a scanned label, submits it at once or
 * saves it as a queue row, processes a queued row, and reports a batch of a production order's
 * labels at one procedure. Each entry point takes a DataRow context. It hands that context to the
 * check service, then either to the submit service's submit and lbwpForSmtSubQtyType or to its
 * saveQueue, and returns results by writing keys back into a row. The data_trans_type value picks
 * the path: 1 checks and submits during the call, 2 checks and then queues, and 3 queues without a
 * check. asynSubmitLb takes a queue row, runs check and submit on it, and stores the resulting
 * status and message through saveQueue.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报工扫码（通用）
 */
@Service
public class MesCurrencyWpScanService extends BaseService {

    /**
     * Logs exceptions that are caught and not rethrown, both from the quantity update and from
     * asynSubmitLb.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 校验标签
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // Delegates unchanged; submitLb calls this only for transfer types 1 and 2.
        return mesLbScanCheckService.check(mesWpContext);
    }

    /**
     * 提交标签
     */
    public DataRow submitLb(DataRow mesWpContext) {

        // is_wp_need decides whether the caller's procedure is kept: with "n" a wp_code must be
        // supplied, and with any other non-empty value wp_code and mo_code are cleared before
        // checking. When the key is absent or empty, the context is used as given.
        if (mesWpContext.existsAndNotEmpty("is_wp_need")) {
            if ("n".equals(mesWpContext.getString("is_wp_need"))) {
                if (mesWpContext.notExistsOrIsEmpty("wp_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
                            messageHelper.getColumn("wp_code")));
                }
            } else {
                mesWpContext.setString("wp_code", null);
                mesWpContext.setString("mo_code", null);
            }
        }

        // The queue row is filled from the context before checkLb runs on mesWpContext itself, so
        // keys the check adds later are not in this row; the row is used only on the queued path.
        DataRow mesWpContextQueue = DataRowImpl.create();
        mesWpContextQueue.addAll(mesWpContext);

        // Defaults to synchronous when no data_trans_type is sent. Values 1 and 2 run the check, 1
        // then submits here, and every other value (2, 3 or anything else) saves the queue row
        // instead, so 3 queues without any check.
        int dataTransType = 1; // 同步执行
        if (mesWpContext.existsAndNotEmpty("data_trans_type")) {
            dataTransType = mesWpContext.getInt("data_trans_type");
        }

        if (dataTransType == 1 || dataTransType == 2) {
            // 校验标签
            this.checkLb(mesWpContext);
        }

        if (dataTransType == 1) {
            // 同步执行提交逻辑
            // 报工
            mesLbScanSubmitService.submit(mesWpContext);
            // 修改锁单板数量
            try {
                // Runs only after submit returned. A CustomInterfaceException is thrown again as a
                // new exception with the same message and cause; any other exception is only
                // logged, and the context is still returned.
                mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
            } catch (Exception e) {
                if (e instanceof CustomInterfaceException) {
                    throw new CustomInterfaceException(e.getMessage(), e.getCause());
                } else {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }

        } else {
            // 存数据库
            mesLbScanSubmitService.saveQueue(mesWpContextQueue);
            // The saved queue row is handed back to the caller under mes_lbwp_queue.
            mesWpContext.setObject("mes_lbwp_queue", mesWpContextQueue);
        }

        return mesWpContext;
    }

    /**
     * 异步提交
     * 提交标签
     */
    public DataRow asynSubmitLb(DataRow mesWpContextQueue) {
        // 基本校验
        checkHelper.checkParams(mesWpContextQueue, new String[]{"lbwp_queue_id", "org_code", "cur_lbs"}, 3L);
        // 标签信息
        DataTable curLbs = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
        // Only the first row's lb_code goes into the result messages, even when cur_lbs holds more
        // labels.
        String lbCode = curLbs.get(0).getString("lb_code");
        // 返回参数
        int lbwpQueueStat = 0;
        String lbwpQueueMsg = null;
        // Check, submit and the quantity update share one try, so a failure in any of them sets
        // status 2 instead of propagating; the status starts at 0 and becomes 1 only after all
        // three finish.
        try {
            // 校验标签
            mesLbScanCheckService.check(mesWpContextQueue);

            // 同步执行提交逻辑
            // 报工
            mesLbScanSubmitService.submit(mesWpContextQueue);
            // 修改锁单盘数量
            mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContextQueue);
            lbwpQueueStat = 1;
            // mes.msg.1161 is filled with the server time, wp_code, the first label code and
            // mo_code; the failure message mes.msg.1162 adds the exception text as a fifth
            // argument.
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1161",
                    formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
                    mesWpContextQueue.getString("wp_code"),
                    lbCode, mesWpContextQueue.getString("mo_code"));

        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            lbwpQueueStat = 2;
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1162",
                    formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
                    mesWpContextQueue.getString("wp_code"),
                    lbCode, mesWpContextQueue.getString("mo_code"), e.getMessage());
        }
        // 更新状态
        mesLbScanSubmitService.saveQueue(mesWpContextQueue, lbwpQueueStat, lbwpQueueMsg);

        // 报工信息
        DataRow wpInfo = null;
        // wp_info is optional here; without it no print parameters are built.
        if (mesWpContextQueue.existsAndNotEmpty("wp_info")) {
            wpInfo = mesWpContextQueue.getObject("wp_info", DataRow.class);
        }

        // 打印标签的参数
        DataRow dataRow = DataRowImpl.create();
        dataRow.setInt("queue_stat", lbwpQueueStat);

        // Auto printing is requested only when submission succeeded, wp_info has a label template,
        // and the queue row sets is_prt_process_lb to "y". In every other case the result carries
        // only the status, the message and is_auto_print_lb "n".
        if (lbwpQueueStat == 1 && null != wpInfo
                && wpInfo.existsAndNotEmpty("label_temp_code")
                && mesWpContextQueue.existsAndNotEmpty("is_prt_process_lb")
                && "y".equals(mesWpContextQueue.getString("is_prt_process_lb"))) {
            // 打印标签参数设置
            dataRow.setString("org_code", mesWpContextQueue.getString("org_code"));
            dataRow.setString("mo_code", mesWpContextQueue.getString("mo_code"));
            dataRow.setString("wp_code", mesWpContextQueue.getString("wp_code"));
            dataRow.setString("label_temp_code", wpInfo.getString("label_temp_code"));
            dataRow.setString("is_auto_print_lb", "y"); // 是否自动打印标签
            // print_lbs lists all rows of cur_lbs first, then each row's grp_other_lbs in row
            // order; for example, two current labels where the second has three grouped labels
            // give five entries, with the two current ones at the front.
            List<DataRowImpl> printLbs = new ArrayList<>();
            DataTable dataTable = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
            printLbs.addAll(dataTable.getRows());
            for (DataRow curLb : dataTable.getRows()) {
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    printLbs.addAll((Collection<? extends DataRowImpl>) curLb.getObject("grp_other_lbs", List.class));
                }
            }

            dataRow.setObject("print_lbs", printLbs);
            dataRow.setInt("type", 1);
        } else {
            dataRow.setString("is_auto_print_lb", "n"); // 是否自动打印标签
        }
        dataRow.setString("queue_msg", lbwpQueueMsg);
        return dataRow;
    }

    /**
     * 批量报工
     * 1、校验
     * 2、报工
     */
    public DataRow batchSubmit(DataRow mesWpContext) {

        // Required keys are validated first; input_lb_qty is how many labels to report.
        checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code", "wp_code", "input_lb_qty"}, 3L);

        String orgCode = mesWpContext.getString("org_code");
        String moCode = mesWpContext.getString("mo_code");
        // 制令单
        DataRow moInfo = checkHelper.checkData("bs_mo", mesWpContext, 1L);
        // Rejects the order with mes.msg.1173 when init_lbtype_code is present but empty.
        if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", moInfo.getString("mo_code")));
        }

        // 获取工位
        List<DataRowImpl> moWpList = mesLbScanCheckService.getWpList(orgCode, moCode);

        String wpCode = mesWpContext.getString("wp_code");
        int inputQty = mesWpContext.getInt("input_lb_qty");

        // The requested wp_code must be one of the order's procedures from getWpList; the first
        // match also supplies data_trans_type below.
        List<DataRowImpl> temp = moWpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(wpCode))
                .collect(Collectors.toList());
        if (temp.size() == 0) {
            // 当前生产未发现工序
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext,
                    new String[]{"org_code", "mo_code", "wp_code"}));
        }

        // 校验工序
        DataRow curWpInfo = checkHelper.checkData("bs_mo_tpwp_mes", mesWpContext,
                CoreUtils.bitOr(1L, 512L, 1024L, 2048L, 4096L, 32768L)
        );

        // 获取标签信息
        DataTable dataTable = mesLbScanCommonService.queryMesMoLb(curWpInfo, 1L, 0L);

        // Fails when fewer labels exist than requested; for example, 3 labels with input_lb_qty 5
        // raises mes.msg.1190 with 3 and 5.
        if (dataTable.size() < inputQty) {
            // 制令单{0}标签为{1}条,请重新选择数量
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1190", moCode, dataTable.size(), inputQty));
        }
        // 按条码创建时间、条码前后排序
        List<DataRowImpl> mesMoLbList = dataTable.stream()
                .sorted(Comparator.comparing(row -> ((DataRow) row).getDate("created_date"))
                        .thenComparing(row -> ((DataRow) row).getString("lb_code")))
                .collect(Collectors.toList());

        // 截取选中数量
        if (mesMoLbList.size() > inputQty) {
            // Oldest labels come first, with ties broken by lb_code: with 10 labels and
            // input_lb_qty 4, the four earliest-created labels are reported and the other six are
            // left.
            mesMoLbList = mesMoLbList.subList(0, inputQty);
        }

        int dataTransType = 1; // 同步执行
        // The transfer type comes from the matched procedure row, not from the request. It is
        // written back so that each per-label context copied from mesWpContext carries it into the
        // services.
        if (temp.get(0).existsAndNotEmpty("data_trans_type")) {
            dataTransType = temp.get(0).getInt("data_trans_type");
        }
        mesWpContext.setInt("data_trans_type", dataTransType);

        // successLbCode and errorLbCode give the counts, and errorMsgList gives the popup text.
        // successLb collects the label rows returned to the caller, and mesLbwpQueueList collects
        // the rows saved to the queue.
        List<String> successLbCode = new ArrayList<>();
        List<String> errorLbCode = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();

        DataTable successLb = new DataTable();

        List<DataRow> mesLbwpQueueList = new ArrayList<>();

        // Each label is reported in its own context, copied from the request, whose cur_lbs holds
        // only that label; a failure is caught per label and the loop moves on.
        if (dataTransType == 1) {
            for (DataRowImpl curLb : mesMoLbList) {
                try {
                    DataRow lbContext = DataRowImpl.create();
                    lbContext.addAll(mesWpContext);
                    DataTable curLbs = new DataTable();
                    curLbs.add(curLb);
                    lbContext.setObject("cur_lbs", curLbs);
                    // 报工
                    mesLbScanSubmitService.submit(lbContext);
                    // production_confirm "y" after submit marks the label as failed, and the
                    // message comes from mo_info and wp_info in the label context. Order status 1
                    // or 5 gives mes.msg.0409; otherwise procedure status 1 or 5 gives
                    // mes.msg.0967 when wu_code is "-" and mes.msg.1792 when it is not. Any other
                    // status records the label with no message.
                    if (lbContext.existsAndNotEmpty("production_confirm") &&
                            "y".equals(lbContext.getString("production_confirm"))) {
                        errorLbCode.add(curLb.getString("lb_code"));
                        moInfo = lbContext.getObject("mo_info", DataRow.class);
                        if (moInfo.getInt("mo_stat") == 1
                                || moInfo.getInt("mo_stat") == 5) {
                            // 制令单{0}状态为{1},请重新操作
                            errorMsgList.add(messageHelper.getAsFormat("mes.msg.0409", moInfo.getString("mo_code"),
                                    columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat"))));
                        } else {
                            DataRow wpInfo = lbContext.getObject("wp_info", DataRow.class);
                            DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
                            if (bsMoProgWpDataRow.getInt("wp_stat") == 1
                                    || bsMoProgWpDataRow.getInt("wp_stat") == 5) {
                                if ("-".equals(bsMoProgWpDataRow.getString("wu_code"))) {
                                    // 制令单{0}工位{1}状态为{2},请重新操作
                                    String wpMsg = messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + wpInfo.getString("wp_code");
                                    String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat",
                                            bsMoProgWpDataRow.getInt("wp_stat"));
                                    errorMsgList.add(messageHelper.getAsFormat("mes.msg.0967",
                                            messageHelper.getColumn("mo_code"), wpInfo.getString("mo_code"), wpMsg, wpStatMsg));
                                } else {
                                    // 制令单{0}独立工位编码为{1}状态为{2},请重新操作
                                    errorMsgList.add(messageHelper.getAsFormat("mes.msg.1792", wpInfo.getString("mo_code"),
                                            wpInfo.getObject("wp_code"), bsMoProgWpDataRow.getString("wu_code"),
                                            columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"))));
                                }

                            }
                        }
                    } else {
                        successLbCode.add(curLb.getString("lb_code"));
                        // cur_lbs is read back from the label context after submit rather than
                        // taken from curLb.
                        curLbs = lbContext.getObject("cur_lbs", DataTable.class);
                        successLb.addRows(curLbs.getRows());

                        // A CustomInterfaceException from the quantity update is rethrown and
                        // reaches the per-label catch below, which adds the label and its message
                        // to the error lists; other exceptions are only logged.
                        try {
                            // 修改锁单板数量
                            mesLbScanSubmitService.lbwpForSmtSubQtyType(lbContext);
                        } catch (Exception e) {
                            if (e instanceof CustomInterfaceException) {
                                throw new CustomInterfaceException(e.getMessage(), e.getCause());
                            } else {
                                logger.error(e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    errorLbCode.add(curLb.getString("lb_code"));
                    errorMsgList.add(e.getMessage());
                }
            }
        } else if (dataTransType == 2) {
            for (DataRowImpl curLb : mesMoLbList) {
                try {
                    DataRow lbContext = DataRowImpl.create();
                    lbContext.addAll(mesWpContext);
                    DataTable curLbs = new DataTable();
                    curLbs.add(curLb);
                    lbContext.setObject("cur_lbs", curLbs);
                    // 校验标签
                    mesLbScanCheckService.check(lbContext);

                    // Same production_confirm handling as the synchronous branch, applied to the
                    // result of the check alone.
                    if (lbContext.existsAndNotEmpty("production_confirm") &&
                            "y".equals(lbContext.getString("production_confirm"))) {
                        errorLbCode.add(curLb.getString("lb_code"));
                        moInfo = lbContext.getObject("mo_info", DataRow.class);
                        if (moInfo.getInt("mo_stat") == 1
                                || moInfo.getInt("mo_stat") == 5) {
                            // 制令单{0}状态为{1},请重新操作
                            errorMsgList.add(messageHelper.getAsFormat("mes.msg.0409", moInfo.getString("mo_code"),
                                    columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat"))));
                        } else {
                            DataRow wpInfo = lbContext.getObject("wp_info", DataRow.class);
                            DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
                            if (bsMoProgWpDataRow.getInt("wp_stat") == 1
                                    || bsMoProgWpDataRow.getInt("wp_stat") == 5) {
                                if ("-".equals(bsMoProgWpDataRow.getString("wu_code"))) {
                                    // 制令单{0}工位{1}状态为{2},请重新操作
                                    String wpMsg = messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + wpInfo.getString("wp_code");
                                    String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat",
                                            bsMoProgWpDataRow.getInt("wp_stat"));
                                    errorMsgList.add(messageHelper.getAsFormat("mes.msg.0967",
                                            messageHelper.getColumn("mo_code"), wpInfo.getString("mo_code"), wpMsg, wpStatMsg));
                                } else {
                                    // 制令单{0}独立工位编码为{1}状态为{2},请重新操作
                                    errorMsgList.add(messageHelper.getAsFormat("mes.msg.1792", wpInfo.getString("mo_code"),
                                            wpInfo.getObject("wp_code"), bsMoProgWpDataRow.getString("wu_code"),
                                            columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"))));
                                }
                            }
                        }
                    } else {
                        successLbCode.add(curLb.getString("lb_code"));
                        curLbs = lbContext.getObject("cur_lbs", DataTable.class);
                        successLb.addRows(curLbs.getRows());
                        // 存数据库
                        lbContext = DataRowImpl.create();
                        lbContext.addAll(mesWpContext);
                        lbContext.setObject("cur_lbs", curLbs);
                        mesLbScanSubmitService.saveQueue(lbContext);
                        mesLbwpQueueList.add(lbContext);
                    }
                } catch (Exception e) {
                    errorLbCode.add(curLb.getString("lb_code"));
                    errorMsgList.add(e.getMessage());
                }
            }
        } else if (dataTransType == 3) {
            // Type 3 queues every selected label with no check and no try, so an exception from
            // saveQueue ends the whole batch. Labels go into successLb but not into successLbCode,
            // which leaves total_success_count at 0.
            for (DataRowImpl curLb : mesMoLbList) {
                DataRow lbContext = DataRowImpl.create();
                lbContext.addAll(mesWpContext);
                DataTable curLbs = new DataTable();
                curLbs.add(curLb);
                lbContext.setObject("cur_lbs", curLbs);
                mesLbScanSubmitService.saveQueue(lbContext);
                mesLbwpQueueList.add(lbContext);
                successLb.addRows(curLbs.getRows());
            }
        }

        // For a data_trans_type other than 1, 2 or 3, no label is processed and these results stay
        // empty.
        mesWpContext.setObject("success_lb", successLb);
        mesWpContext.setObject("mes_lbwp_queue_list", mesLbwpQueueList);

        // total_count is the number of labels queried, not input_lb_qty: with 10 available, 4
        // selected and all reported, the counts are 10, 4 and 0.
        mesWpContext.setInt("total_count", dataTable.size());
        mesWpContext.setInt("total_success_count", successLbCode.size());
        mesWpContext.setInt("total_error_count", errorLbCode.size());

        // 弹框提示消息
        String message = "";
        // With no failed label, only the summary counts are shown.
        if (errorLbCode.size() == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    dataTable.size(), successLbCode.size(), errorLbCode.size());
        } else {
            StringBuilder errMsg = new StringBuilder();
            // Only the first three error messages are shown, one per line, after the summary line.
            if (errorMsgList.size() > 3) {
                errorMsgList = errorMsgList.subList(0, 3);
            }
            for (String err : errorMsgList) {
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(err);
            }
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    dataTable.size(), successLbCode.size(), errorLbCode.size()) + "\n" + errMsg;
        }
        mesWpContext.setString("result_message", message);
        return mesWpContext;
    }
}
