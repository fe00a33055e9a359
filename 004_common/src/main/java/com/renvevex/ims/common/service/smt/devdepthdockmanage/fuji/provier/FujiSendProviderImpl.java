/*
 * Sends commands for device system type 3 and records each send in the dev-queue table. The
 * commands cover material and tray registration, feeder bind and unbind, parts supply, stop,
 * messages, queries, undo and lock clear. excute picks a send method by devOptType. Each send
 * method fills a DTO from stock, position and line-device lookups, has fujiCombIotParamService
 * build the command row, may insert a queue row, and posts it through commonIotCommandService. The
 * methods share state with excute only through the param object: stored queue row, raw reply
 * string, response row and exception, which excute's finally turns into the queue update and the
 * ret_* result.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.provier;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.CommonIotCommandService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProvider;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProviderParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamAVL;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamBD;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamBDList;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamFINDBD;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamPartReg;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamPartRegDid;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamSL;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDbCommandParamLpn;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.MessageText;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.PartsSupply;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.StopEquip;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.ResultDto;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 发送FUJI设备相关指令
 */
public class FujiSendProviderImpl extends BaseService implements DevDepthDockSendProvider {
    /**
     * Used only in excute's catch block, where it logs the failure message together with its stack
     * trace.
     */
    private Logger logger = LoggerFactory.getLogger(FujiSendProviderImpl.class);
    /**
     * Builds the command DataRow for every send method here from the business row, plus a DTO
     * where one is used; the queue rows read iot_dev_code from its result as third_mc.
     */
    @Autowired
    private FujiCombIotParamService fujiCombIotParamService;
    /**
     * Does all dev-queue inserts and updates, the position and line-device lookups, and the
     * appendExceptionImportLine call that extends the stored error text.
     */
    @Autowired
    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
    /**
     * Only used to load an LPN's last mounting row when the caller did not pass one in, in feeder
     * binding and parts supply.
     */
    @Autowired
    private BsService bsService;
    /**
     * postCommand is the single call through which every command in this class is sent; its
     * DataRow reply becomes the method's result.
     */
    @Autowired
    private CommonIotCommandService commonIotCommandService;
    /**
     * Start and end hooks around excute, both called with device system type 3 and wrapped in
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * The same literal 3 is written as devsys_type into every queue row here and passed to both
     * intercept hooks, so all of these must change together.
     */
    @Override
    public int getDevsysType() {
        return 3;
    }

    /**
     * Runs the start hook, defaults the queue flag, dispatches on devOptType and, in finally,
     * writes the queue record and builds the result for every outcome of the send. The end hook
     * then sees finalResult already filled. A devOptType with no branch below, such as 5, sends
     * nothing and leaves an empty response row.
     */
    @Override
    public DataRow excute(DevDepthDockSendProviderParam params) {
        // Must stay effectively final because the end-hook lambda at the bottom captures it; it is
        // filled with addAll instead of being reassigned.
        DataRow finalResult = CaseSensitiveDataRowImpl.create();
        int devOptType = params.getDevOptType();

        // Called before the try block, so if this hook throws, neither the queue bookkeeping in
        // finally nor the end hook runs.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevDepthDockSendStartForApi(3, params));
        // Recording is on by default. The send methods test for the exact value "y", so any other
        // non-blank value the caller sets, such as "n", turns recording off.
        if (StringUtils.isBlank(params.getRecordDevQueue())) {
            params.setRecordDevQueue("y");
        }

        // Stays an empty row for an unhandled devOptType. getResultInfo then finds no resultcode
        // and reports ret_code 5000 with an empty ret_msg, unless async is "y".
        DataRow result = CaseSensitiveDataRowImpl.create();
        try {
            // Each branch also stores its queue row on params when recording is on and the insert
            // was reached; that stored row decides between update and insert in finally.
            if (devOptType == 1) {
                result = sendMtrlRegFuji(params);
            } else if (devOptType == 3) {
                result = sendMtrlRegUpFuji(params);
            } else if (devOptType == 2) {
                result = sendMtrlRegTrayFuji(params);
            } else if (devOptType == 4) {
                result = sendMtrlRegTrayUpFuji(params);
            } else if (devOptType == 7) {
                result = sendFeederBindingFuji(params);
            } else if (devOptType == 8) {
                result = sendFeederUnBindBatchFuji(params);
            } else if (devOptType == 6) {
                result = sendMtrlFillUpFuji(params);
            } else if (devOptType == 9) {
                result = sendStopEquipFuji(params);
            } else if (devOptType == 13) {
                result = sendPsUndoFuji(params);
            } else if (devOptType == 14) {
                result = sendClearTlocFuji(params);
            }
            // Only reached when the send returned normally; after an exception the response data
            // stays whatever was on params before.
            params.setResponseData(result);
        } catch (Exception e) {
            // An exception already present on params is kept, and this one only fills the slot
            // when it is empty.
            if (params.getException() == null) {
                params.setException(e);
            }
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            // A queue row is on params only if the send method got past its insert. Failures
            // before that, such as a missing position, take the insert branch, which writes a row
            // only when an exception is present.
            if (params.getSmtDevQueueRow() != null) {
                // 如果调用前已插入过dev_queue对象，就更新队列对象的相关字段
                updateSmtDevQueue(params);
            } else {
                // 如果调用异常前没有插入dev_queue对象，就新增dev_queue对象
                addSmtDevQueueOfException(params);
            }
            // Built after the queue work so it reflects the final exception and response state;
            // addAll copies the ret_* keys into the returned row.
            DataRow resultRow = getResultInfo(params);
            finalResult.addAll(resultRow);
        }

        // The end hook receives the same filled finalResult that is returned to the caller.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtDevDepthDockSendEndForApi(3, params, finalResult));
        return finalResult;
    }

    /**
     * 根据请求参数（getException/getResponseData等）获取结果信息
     *
     * @param params 请求参数
     * @return 结果信息
     */
    private DataRow getResultInfo(DevDepthDockSendProviderParam params) {
        // Defaults mean success with empty message and data. In async mode with no exception they
        // are returned unchanged, whatever the reply holds.
        DataRow resultRow = DataRowImpl.create();
        resultRow.setObject("ret_code", 0);
        resultRow.setObject("ret_msg", "");
        resultRow.setObject("ret_data", "");
        resultRow.setNull("ret_exception");

        // 异步模式下且无异常时，直接返回默认结果
        if (params.getException() == null && "y".equals(params.getAsync())) {
            return resultRow;
        }

        DataRow responseData = params.getResponseData();
        // An exception outranks any response data. It yields ret_code 5000, its message as
        // ret_msg, and the exception object itself in ret_exception.
        if (params.getException() != null) {
            resultRow.setObject("ret_code", 5000);
            Exception e = params.getException();
            StringBuilder errMsg = new StringBuilder();
            // StringBuilder.append writes the text "null" when the exception has no message.
            errMsg.append(e.getMessage());
            resultRow.setObject("ret_msg", errMsg.toString());
            resultRow.setObject("ret_exception", params.getException());
        } else if (responseData != null) {
            // Success needs a non-empty resultcode equal to 0. For example, {resultcode:0,
            // resultmessage:"ok"} gives ret_code 0 and ret_msg "ok", while {resultcode:3000} gives
            // ret_code 5000 with ret_msg left empty.
            boolean successFlag = responseData.existsAndNotEmpty("resultcode") && responseData.getInt("resultcode") == 0;
            if (successFlag) {
                resultRow.setObject("ret_code", 0);
                String retMsg = responseData.getString("resultmessage");
                resultRow.setObject("ret_msg", retMsg);
                resultRow.setObject("ret_data", responseData);
            } else {
                resultRow.setObject("ret_code", 5000);
                if (responseData.existsAndNotEmpty("resultmessage")) {
                    String retMsg = responseData.getString("resultmessage");
                    // The device message is wrapped in the localized template smt.msg.1467.
                    // Without a resultmessage, ret_msg keeps its empty default while ret_data
                    // still carries the reply.
                    String errorMsg = messageHelper.getAsFormat("smt.msg.1467", new Object[]{retMsg});
                    resultRow.setObject("ret_msg", errorMsg);
                }
                resultRow.setObject("ret_data", responseData);
            }
        }
        return resultRow;
    }


    /**
     * 参数中没有dev_queue对象且有异常时，新增dev_queue对象
     *
     * @param params 请求参数
     */
    private void addSmtDevQueueOfException(DevDepthDockSendProviderParam params) {
        // 无异常或已有dev_queue对象，不处理
        if (params.getException() == null || params.getSmtDevQueueRow() != null) {
            return;
        }

        // Builds a queue row from the business params alone. This path also runs when
        // recordDevQueue is not "y", and for commands that never insert a row (stop, undo), so
        // every failure without a stored row is still queued.
        DataRow businessParams = params.getBusinessParams();
        DataRow insertDevQueueRow = DataRowImpl.create();

        // org_code, dev_opt_type and ims_exec_type identify the operation, as in the rows the send
        // methods insert.
        BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});

        if (businessParams.existsAndNotEmpty("ims_exec_type")) {
            insertDevQueueRow.setObject("ims_exec_type", businessParams.getObject("ims_exec_type"));
        }

        // mo_code, lpn_id and mtrl_code fall back to "-" when absent or empty, the same
        // placeholder the send methods use; lpn has no placeholder and is simply omitted.
        if (businessParams.existsAndNotEmpty("mo_code")) {
            insertDevQueueRow.setObject("mo_code", businessParams.getObject("mo_code"));
        } else {
            insertDevQueueRow.setString("mo_code", "-");
        }
        if (businessParams.existsAndNotEmpty("lpn_id")) {
            insertDevQueueRow.setObject("lpn_id", businessParams.getObject("lpn_id"));
        } else {
            insertDevQueueRow.setString("lpn_id", "-");
        }
        if (businessParams.existsAndNotEmpty("lpn")) {
            insertDevQueueRow.setObject("lpn", businessParams.getObject("lpn"));
        }
        if (businessParams.existsAndNotEmpty("mtrl_code")) {
            insertDevQueueRow.setObject("mtrl_code", businessParams.getObject("mtrl_code"));
        } else {
            insertDevQueueRow.setString("mtrl_code", "-");
        }

        // On this path third_mc is always "-", whereas the send methods take it from the command's
        // iot_dev_code.
        insertDevQueueRow.setString("third_mc", "-");
        insertDevQueueRow.setInt("devsys_type", 3);

        // send_data here holds the business params, not the assembled command row that the send
        // methods store.
        insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(businessParams));
        // 推送时间先用服务器当前时间
        insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());
        // 记录异常信息
        Exception e = params.getException();
        // send_re_data gets the exception message followed by whatever appendExceptionImportLine
        // adds; this insert sets no send, exec or queue status columns.
        StringBuilder errMsg = new StringBuilder();
        errMsg.append(e.getMessage());
        smtDevDepthDockCommonService.appendExceptionImportLine(e, errMsg);
        insertDevQueueRow.setObject("send_re_data", errMsg.toString());

        // Not stored on params, so nothing updates this row afterwards.
        smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
    }

    /**
     * 将返回的结果信息（setResponseData）更新到参数中包含的dev_queue对象中
     *
     * @param params 请求参数
     */
    private void updateSmtDevQueue(DevDepthDockSendProviderParam params) {
        // 没有dev_queue对象，不处理
        if (params.getSmtDevQueueRow() == null) {
            return;
        }

        // 异步，不处理
        if ("y".equals(params.getAsync())) {
            // Async sends return here even when an exception occurred, so the row keeps the values
            // it was inserted with.
            return;
        }

        DataRow smtDevQueueRow = params.getSmtDevQueueRow();
        DataRow responseData = params.getResponseData();

        // old_dev_queue_inc carries the dev_queue_inc of the row inserted by the send method,
        // which identifies the row this update targets.
        DataRow updateDevQueueRow = DataRowImpl.create();
        updateDevQueueRow.setObject("old_dev_queue_inc", smtDevQueueRow.getObject("dev_queue_inc"));

        // Outcomes as (send_status, dev_exec_status, queue_status): an exception gives (2,2,4)
        // with time 0; a reply with resultcode 0 gives (1,1,3); any other reply gives (1,2,5); no
        // reply at all gives (2,2,4) with time 0.
        if (params.getException() != null) {
            // 有异常信息
            updateDevQueueRow.setObject("send_status", 2);
            updateDevQueueRow.setObject("dev_exec_status", 2);
            updateDevQueueRow.setObject("queue_status", 4);
            updateDevQueueRow.setObject("dev_send_re_time", 0);

            Exception e = params.getException();
            StringBuilder errMsg = new StringBuilder();
            errMsg.append(e.getMessage());
            smtDevDepthDockCommonService.appendExceptionImportLine(e, errMsg);
            updateDevQueueRow.setObject("send_re_data", errMsg.toString());
        } else if (responseData != null) {
            // 有返回信息,resultCode==0，更新为“成功”
            boolean successFlag = responseData.existsAndNotEmpty("resultcode") && responseData.getInt("resultcode") == 0;

            // 返回信息为真时
            if (successFlag) {
                updateDevQueueRow.setObject("send_status", 1);
                updateDevQueueRow.setObject("dev_exec_status", 1);
                updateDevQueueRow.setObject("queue_status", 3);
                updateDevQueueRow.setObject("send_re_data", params.getResponseDataStr());
                // Seconds from the queue row's created_date to the current server time. The send
                // methods never set created_date themselves, so this reads whatever the insert put
                // on the stored row.
                long devSendReTime = DateTimeUtils.betweenSecond(smtDevQueueRow.getDate("created_date"), masterDaoHelper.getServerDateTime());
                updateDevQueueRow.setObject("dev_send_re_time", devSendReTime);
            } else {
                // Same as the success branch except dev_exec_status 2 and queue_status 5; the raw
                // reply JSON and the elapsed seconds are still stored.
                updateDevQueueRow.setObject("send_status", 1);
                // 返回信息为false时
                updateDevQueueRow.setObject("dev_exec_status", 2);
                updateDevQueueRow.setObject("queue_status", 5);
                updateDevQueueRow.setObject("send_re_data", params.getResponseDataStr());
                long devSendReTime = DateTimeUtils.betweenSecond(smtDevQueueRow.getDate("created_date"), masterDaoHelper.getServerDateTime());
                updateDevQueueRow.setObject("dev_send_re_time", devSendReTime);
            }
        } else {
            // 无返回信息，更新为失败
            updateDevQueueRow.setObject("send_status", 2);
            updateDevQueueRow.setObject("dev_exec_status", 2);
            updateDevQueueRow.setObject("queue_status", 4);
            updateDevQueueRow.setObject("dev_send_re_time", 0);
        }
        // Adds the stored row's current values for the listed columns next to the new ones before
        // the update is issued.
        BsUtils.setOldColumnCodeAndValueFromRow(updateDevQueueRow, smtDevQueueRow, new String[]{"dev_queue_inc", "send_status",
                "dev_exec_status", "queue_status", "send_re_data", "dev_send_re_time"});
        smtDevDepthDockCommonService.updateSmtDevQueue(updateDevQueueRow);
    }

    /**
     * 物料注册
     *
     * @param params 请求参数
     */
    public DataRow sendMtrlRegFuji(DevDepthDockSendProviderParam params) {
        // Builds one registration entry per lpn_list row, enriched from bs_lpn_stock, and sends
        // them all as one command. It then checks the per-entry error codes in extenddata.data,
        // which the other registration methods do not do.
        DataRow result = CaseSensitiveDataRowImpl.create();
        // The logged-in user's code is written into every entry's DidUsr.
        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 获取注册用的LPN列表
        List<DataRow> lpnList = businessParams.getObject("lpn_list", List.class);
        // Duplicate lpn_ids are queried once, but each lpn_list row still becomes its own entry,
        // so an LPN listed twice is sent twice.
        List<String> lpnIdList = lpnList.stream().map(e -> e.getString("lpn_id")).distinct().collect(Collectors.toList());

        // 查询Lpn库存信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code,lotno,mf_date from bs_lpn_stock where lpn_id in (:lpn_id_list) ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setObject("lpn_id_list", lpnIdList);
        DataTable lpnStockDataTable = masterDaoHelper.select(sql, tempParam);

        FujiDBCommandParamPartReg dto = new FujiDBCommandParamPartReg();
        List<FujiDBCommandParamPartRegDid> dataList = new ArrayList<FujiDBCommandParamPartRegDid>(16);
        // One formatter per call turns mf_date into an eight-digit yyyyMMdd string for DidDte.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        for (DataRow lpnRow : lpnList) {
            FujiDBCommandParamPartRegDid didDto = new FujiDBCommandParamPartRegDid();
            didDto.setPartCode(lpnRow.getString("mtrl_code"));
            didDto.setDid(lpnRow.getString("lpn"));
            // intValue drops any fraction, so a quantity of 12.7 is sent as 12; lpn_qty is the
            // current count and lpn_init_qty the original one.
            didDto.setDidQty(lpnRow.getNumeric("lpn_qty").intValue());
            didDto.setDidOqty(lpnRow.getNumeric("lpn_init_qty").intValue());

            // Linear search of the stock rows for each LPN, where the first row with the same
            // lpn_id wins. Stock values are set first and the lpn row's own values override them
            // below.
            Optional<DataRowImpl> lpnStockOpt = lpnStockDataTable.stream().filter(e -> e.getString("lpn_id").equals(lpnRow.getString("lpn_id"))).findFirst();
            if (lpnStockOpt.isPresent()) {
                DataRow lpnStockRow = lpnStockOpt.get();
                // PartCode2 is mtrl_code followed directly by sup_code, so M100 and S01 give
                // M100S01.
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnStockRow.getString("sup_code"));
                didDto.setDidLot(lpnStockRow.getString("lotno"));
                if (lpnStockRow.existsAndNotEmpty("mf_date")) {
                    didDto.setDidDte(sdf.format(lpnStockRow.getDate("mf_date")));
                }
            }
            // sup_code, lotno and mf_date supplied on the lpn row replace the stock values. If
            // there is no stock match and the lpn row lacks them, these fields stay unset.
            if (lpnRow.existsAndNotEmpty("sup_code")) {
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnRow.getString("sup_code"));
            }
            if (lpnRow.existsAndNotEmpty("lotno")) {
                didDto.setDidLot(lpnRow.getString("lotno"));
            }
            if (lpnRow.existsAndNotEmpty("mf_date")) {
                didDto.setDidDte(sdf.format(lpnRow.getDate("mf_date")));
            }

            didDto.setDidUsr(userCode);

            dataList.add(didDto);
        }
        dto.setData(dataList);

        // -1 stands for no queue row. A real sequence value is drawn before the command is built,
        // so the DTO and the queue row carry the same dev_queue_inc.
        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        // async is copied onto commandParams right after it is built, so the send_data serialized
        // below already contains it.
        DataRow commandParams = fujiCombIotParamService.combIotMtrlReg(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});

            // 只有1条LPN时记录其物料与LPN信息，否则记为"-"
            if (lpnList.size() == 1) {
                DataRow firstLpnRow = lpnList.get(0);
                BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, firstLpnRow, new String[]{"mtrl_code", "lpn_id", "lpn"});
            } else {
                insertDevQueueRow.setString("mtrl_code", "-");
                insertDevQueueRow.setString("lpn_id", "-");
            }
            insertDevQueueRow.setString("org_code", businessParams.getString("org_code"));
            insertDevQueueRow.setString("mo_code", "-");
            insertDevQueueRow.setString("dev_code", businessParams.getString("dev_code"));
            // third_mc records the iot_dev_code chosen by the command builder, tying the queue row
            // to the target device.
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);
            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());

            // Inserted before sending, so the row exists even if postCommand throws. Storing it on
            // params makes excute's finally update this row instead of inserting a second one.
            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        // Serialized before the error-code check below can change resultcode, so send_re_data
        // keeps the device's original reply while the queue statuses follow the adjusted
        // resultcode.
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        // The first entry whose errorCode is present and not "0000" sets resultcode to 3000 and
        // appends its message after a space, so "ok" plus "dup reel" gives "ok dup reel". Entries
        // without errorCode are skipped, and all-good replies are returned as sent.
        if (result.existsAndNotEmpty("extenddata")) {
            Map<String, Object> extendData = result.getObject("extenddata", Map.class);
            List<Map<String, Object>> retDataList = CurrencyMapUtils.getObject(extendData, "data", List.class);
            for (Map<String, Object> retData : retDataList) {
                if (retData.get("errorCode") != null) {
                    String errorCode = CurrencyMapUtils.getString(retData, "errorCode");
                    if (!"0000".equals(errorCode)) {
                        result.setObject("resultcode", 3000);

                        if (retData.get("message") != null) {
                            String resultMessage = result.getString("resultmessage");
                            String retMsg = CurrencyMapUtils.getString(retData, "message");
                            resultMessage = resultMessage + " " + retMsg;
                            result.setObject("resultmessage", resultMessage);
                        }
                        return result;
                    }
                }
            }
            return result;
        }

        return result;
    }

    /**
     * 物料注册更新
     *
     * @param params 请求参数
     */
    public DataRow sendMtrlRegUpFuji(DevDepthDockSendProviderParam params) {
        // Same entry building, enrichment and queue insert as sendMtrlRegFuji, but the command
        // comes from combIotMtrlRegUp and the reply is returned without the extenddata error-code
        // check.
        DataRow result = CaseSensitiveDataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 获取注册用的LPN列表
        List<DataRow> lpnList = businessParams.getObject("lpn_list", List.class);
        // Distinct ids keep the IN list short; each lpn_list row still gets its own entry.
        List<String> lpnIdList = lpnList.stream().map(e -> e.getString("lpn_id")).distinct().collect(Collectors.toList());

        // 查询Lpn库存信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code,lotno,mf_date from bs_lpn_stock where lpn_id in (:lpn_id_list) ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setObject("lpn_id_list", lpnIdList);
        DataTable lpnStockDataTable = masterDaoHelper.select(sql, tempParam);

        FujiDBCommandParamPartReg dto = new FujiDBCommandParamPartReg();
        List<FujiDBCommandParamPartRegDid> dataList = new ArrayList<FujiDBCommandParamPartRegDid>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        for (DataRow lpnRow : lpnList) {
            FujiDBCommandParamPartRegDid didDto = new FujiDBCommandParamPartRegDid();
            didDto.setPartCode(lpnRow.getString("mtrl_code"));
            didDto.setDid(lpnRow.getString("lpn"));
            didDto.setDidQty(lpnRow.getNumeric("lpn_qty").intValue());
            didDto.setDidOqty(lpnRow.getNumeric("lpn_init_qty").intValue());

            // First stock row with the same lpn_id supplies supplier, lot and date defaults;
            // values on the lpn row override them below.
            Optional<DataRowImpl> lpnStockOpt = lpnStockDataTable.stream().filter(e -> e.getString("lpn_id").equals(lpnRow.getString("lpn_id"))).findFirst();
            if (lpnStockOpt.isPresent()) {
                DataRow lpnStockRow = lpnStockOpt.get();
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnStockRow.getString("sup_code"));
                didDto.setDidLot(lpnStockRow.getString("lotno"));
                if (lpnStockRow.existsAndNotEmpty("mf_date")) {
                    didDto.setDidDte(sdf.format(lpnStockRow.getDate("mf_date")));
                }
            }
            if (lpnRow.existsAndNotEmpty("sup_code")) {
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnRow.getString("sup_code"));
            }
            if (lpnRow.existsAndNotEmpty("lotno")) {
                didDto.setDidLot(lpnRow.getString("lotno"));
            }
            if (lpnRow.existsAndNotEmpty("mf_date")) {
                didDto.setDidDte(sdf.format(lpnRow.getDate("mf_date")));
            }

            didDto.setDidUsr(userCode);

            dataList.add(didDto);
        }
        dto.setData(dataList);

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        // Built after the queue id is set on the DTO, so the id travels with the update command.
        DataRow commandParams = fujiCombIotParamService.combIotMtrlRegUp(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});

            // 只有1条LPN时记录其物料与LPN信息，否则记为"-"
            if (lpnList.size() == 1) {
                DataRow firstLpnRow = lpnList.get(0);
                BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, firstLpnRow, new String[]{"mtrl_code", "lpn_id", "lpn"});
            } else {
                insertDevQueueRow.setString("mtrl_code", "-");
                insertDevQueueRow.setString("lpn_id", "-");
            }
            insertDevQueueRow.setString("org_code", businessParams.getString("org_code"));
            insertDevQueueRow.setString("mo_code", "-");
            insertDevQueueRow.setString("dev_code", businessParams.getString("dev_code"));
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);
            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());

            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        // The stored reply string later becomes send_re_data when excute's finally updates the
        // queue row.
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 托盘物料注册（托盘参数由请求传入）
     *
     * @param params 请求参数
     * @return 指令返回结果
     */
    public DataRow sendMtrlRegTrayFuji(DevDepthDockSendProviderParam params) {

        // Tray registration where the layout comes from each lpn row: pba_tray_x, pba_tray_y,
        // pos_x, pos_y, tray_count, tray_x_max and tray_y_max are copied as given. The rest
        // matches sendMtrlRegFuji without the error-code check.
        DataRow result = CaseSensitiveDataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 获取注册用的LPN列表
        List<DataRow> lpnList = businessParams.getObject("lpn_list", List.class);
        List<String> lpnIdList = lpnList.stream().map(e -> e.getString("lpn_id")).distinct().collect(Collectors.toList());

        // 查询Lpn库存信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code,lotno,mf_date from bs_lpn_stock where lpn_id in (:lpn_id_list) ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setObject("lpn_id_list", lpnIdList);
        DataTable lpnStockDataTable = masterDaoHelper.select(sql, tempParam);

        FujiDBCommandParamPartReg dto = new FujiDBCommandParamPartReg();
        List<FujiDBCommandParamPartRegDid> dataList = new ArrayList<FujiDBCommandParamPartRegDid>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        for (DataRow lpnRow : lpnList) {
            FujiDBCommandParamPartRegDid didDto = new FujiDBCommandParamPartRegDid();
            didDto.setPartCode(lpnRow.getString("mtrl_code"));
            didDto.setDid(lpnRow.getString("lpn"));
            didDto.setDidQty(lpnRow.getNumeric("lpn_qty").intValue());
            didDto.setDidOqty(lpnRow.getNumeric("lpn_init_qty").intValue());


            Optional<DataRowImpl> lpnStockOpt = lpnStockDataTable.stream().filter(e -> e.getString("lpn_id").equals(lpnRow.getString("lpn_id"))).findFirst();
            if (lpnStockOpt.isPresent()) {
                DataRow lpnStockRow = lpnStockOpt.get();
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);

                didDto.setDidVnd(lpnStockRow.getString("sup_code"));
                didDto.setDidLot(lpnStockRow.getString("lotno"));
                if (lpnStockRow.existsAndNotEmpty("mf_date")) {
                    didDto.setDidDte(sdf.format(lpnStockRow.getDate("mf_date")));
                }
            }
            if (lpnRow.existsAndNotEmpty("sup_code")) {
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnRow.getString("sup_code"));
            }
            if (lpnRow.existsAndNotEmpty("lotno")) {
                didDto.setDidLot(lpnRow.getString("lotno"));
            }
            if (lpnRow.existsAndNotEmpty("mf_date")) {
                didDto.setDidDte(sdf.format(lpnRow.getDate("mf_date")));
            }

            didDto.setDidUsr(userCode);

            // Tray capacity is the product of the two sizes, so 4 by 5 gives PbarTrayQty 20.
            int pbarTrayX = lpnRow.getInt("pba_tray_x");
            int pbarTrayY = lpnRow.getInt("pba_tray_y");
            int pbarTrayQty = pbarTrayX * pbarTrayY;
            didDto.setPbarTrayX(pbarTrayX);
            didDto.setPbarTrayY(pbarTrayY);
            didDto.setPbarTrayQty(pbarTrayQty);

            // Start position and tray counts are taken from the lpn row as they are, whereas
            // sendMtrlRegTrayUpFuji derives them.
            didDto.setPosX(lpnRow.getInt("pos_x"));
            didDto.setPosY(lpnRow.getInt("pos_y"));
            didDto.setTrayCount(lpnRow.getInt("tray_count"));
            didDto.setTrayXMax(lpnRow.getInt("tray_x_max"));
            didDto.setTrayYMax(lpnRow.getInt("tray_y_max"));

            dataList.add(didDto);
        }
        dto.setData(dataList);

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        // Built by combIotMtrlRegTray with the queue id already on the DTO.
        DataRow commandParams = fujiCombIotParamService.combIotMtrlRegTray(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});

            // 只有1条LPN时记录其物料与LPN信息，否则记为"-"
            if (lpnList.size() == 1) {
                DataRow firstLpnRow = lpnList.get(0);
                BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, firstLpnRow, new String[]{"mtrl_code", "lpn_id", "lpn"});
            } else {
                insertDevQueueRow.setString("mtrl_code", "-");
                insertDevQueueRow.setString("lpn_id", "-");
            }
            insertDevQueueRow.setString("org_code", businessParams.getString("org_code"));
            insertDevQueueRow.setString("mo_code", "-");
            insertDevQueueRow.setString("dev_code", businessParams.getString("dev_code"));
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);
            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());

            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));


        return result;
    }

    /**
     * 托盘物料注册更新（托盘尺寸取供应商托盘设置）
     *
     * @param params 请求参数
     * @return 指令返回结果
     */
    public DataRow sendMtrlRegTrayUpFuji(DevDepthDockSendProviderParam params) {

        // Tray registration where each LPN's tray size comes from bs_sup_tray_dt for its org,
        // supplier and material. The start position is fixed at row 1, column 1, and the tray
        // count is derived from the initial quantity.
        DataRow result = CaseSensitiveDataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();
        // org_code comes from the business params and is part of both the tray lookup and its
        // cache key.
        String orgCode = businessParams.getString("org_code");
        // 获取注册用的LPN列表
        List<DataRow> lpnList = businessParams.getObject("lpn_list", List.class);
        List<String> lpnIdList = lpnList.stream().map(e -> e.getString("lpn_id")).distinct().collect(Collectors.toList());

        // 查询Lpn库存信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code,lotno,mf_date from bs_lpn_stock where lpn_id in (:lpn_id_list) ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setObject("lpn_id_list", lpnIdList);
        DataTable lpnStockDataTable = masterDaoHelper.select(sql, tempParam);

        // 缓存供应商物料的托盘尺寸设置，没有设置时抛出异常
        Map<String, Object> supTrayMap = new HashMap<>(16);
        // Entries are built as in the other registration methods, then given the tray fields from
        // the supplier tray row.
        FujiDBCommandParamPartReg dto = new FujiDBCommandParamPartReg();
        List<FujiDBCommandParamPartRegDid> dataList = new ArrayList<FujiDBCommandParamPartRegDid>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        for (DataRow lpnRow : lpnList) {
            FujiDBCommandParamPartRegDid didDto = new FujiDBCommandParamPartRegDid();
            didDto.setPartCode(lpnRow.getString("mtrl_code"));
            didDto.setDid(lpnRow.getString("lpn"));
            didDto.setDidQty(lpnRow.getNumeric("lpn_qty").intValue());
            didDto.setDidOqty(lpnRow.getNumeric("lpn_init_qty").intValue());

            // supCode takes the stock row's supplier, then the lpn row's if given, the same order
            // used for DidVnd. If neither has one it stays null, and checkSupTray rejects it with
            // smt.msg.1470.
            String supCode = null;
            Optional<DataRowImpl> lpnStockOpt = lpnStockDataTable.stream().filter(e -> e.getString("lpn_id").equals(lpnRow.getString("lpn_id"))).findFirst();
            if (lpnStockOpt.isPresent()) {
                DataRow lpnStockRow = lpnStockOpt.get();
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnStockRow.getString("sup_code"));
                didDto.setDidLot(lpnStockRow.getString("lotno"));
                if (lpnStockRow.existsAndNotEmpty("mf_date")) {
                    didDto.setDidDte(sdf.format(lpnStockRow.getDate("mf_date")));
                }
                supCode = lpnStockRow.getString("sup_code");
            }
            if (lpnRow.existsAndNotEmpty("sup_code")) {
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnRow.getString("sup_code"));
                didDto.setPartCode2(partCode2);
                didDto.setDidVnd(lpnRow.getString("sup_code"));
                supCode = lpnRow.getString("sup_code");
            }
            if (lpnRow.existsAndNotEmpty("lotno")) {
                didDto.setDidLot(lpnRow.getString("lotno"));
            }
            if (lpnRow.existsAndNotEmpty("mf_date")) {
                didDto.setDidDte(sdf.format(lpnRow.getDate("mf_date")));
            }


            DataRow dsTrayMtrlRow = null;
            // Cache key org@sup@mtrl, such as O1@S01@M100, so LPNs of the same supplier material
            // share one database lookup within this call.
            String trayMtrlKey = orgCode + "@" + supCode + "@" + lpnRow.getString("mtrl_code");
            // A cached entry is never null because checkSupTray either returns a row or throws, so
            // null here only means not looked up yet.
            if (supTrayMap.get(trayMtrlKey) != null) {
                dsTrayMtrlRow = CurrencyMapUtils.getObject(supTrayMap, trayMtrlKey, DataRow.class);
            } else {
                DataRow p = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(p, lpnRow, new String[]{"lpn", "mtrl_code"});
                p.setObject("sup_code", supCode);
                p.setObject("org_code", orgCode);
                dsTrayMtrlRow = checkSupTray(p);
                supTrayMap.put(trayMtrlKey, dsTrayMtrlRow);
            }
            // Capacity is rows times columns, so 4 rows by 5 columns holds 20 parts.
            int rowNum = dsTrayMtrlRow.getInt("row_num");
            int colNum = dsTrayMtrlRow.getInt("col_num");
            int allFullQty = rowNum * colNum;

            // Rows go to PbarTrayX and columns to PbarTrayY, while the max fields below take them
            // the other way round: TrayXMax gets colNum and TrayYMax gets rowNum.
            didDto.setPbarTrayX(rowNum);
            didDto.setPbarTrayY(colNum);
            didDto.setPbarTrayQty(allFullQty);

            // 托盘从第一行第一列开始上料
            didDto.setPosX(1);
            didDto.setPosY(1);
            // Trays needed is lpn_init_qty divided by capacity, rounded up. For example, 45 / 20 =
            // 2.25 gives 3, and 40 / 20 gives 2. With capacity 0 the division is skipped and the
            // count stays 1.
            int trayCount = 1;
            if (allFullQty > 0) {
                BigDecimal trayCountDec = NumberUtils.divide(lpnRow.getNumeric("lpn_init_qty"), allFullQty, 0, RoundingMode.CEILING);
                trayCount = trayCountDec.intValue();
            }

            didDto.setTrayCount(trayCount);
            didDto.setTrayXMax(colNum);
            didDto.setTrayYMax(rowNum);

            didDto.setDidUsr(userCode);
            dataList.add(didDto);
        }
        dto.setData(dataList);

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        DataRow commandParams = fujiCombIotParamService.combIotMtrlRegTrayUp(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});

            // 只有1条LPN时记录其物料与LPN信息，否则记为"-"
            if (lpnList.size() == 1) {
                DataRow firstLpnRow = lpnList.get(0);
                BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, firstLpnRow, new String[]{"mtrl_code", "lpn_id", "lpn"});
            } else {
                insertDevQueueRow.setString("mtrl_code", "-");
                insertDevQueueRow.setString("lpn_id", "-");
            }
            insertDevQueueRow.setString("org_code", businessParams.getString("org_code"));
            insertDevQueueRow.setString("mo_code", "-");
            insertDevQueueRow.setString("dev_code", businessParams.getString("dev_code"));
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);
            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());

            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));


        return result;
    }

    /**
     * 检查供应商料托盘尺寸设置
     *
     * @param dsLpnStock lpn库存数据
     */
    public DataRow checkSupTray(DataRow dsLpnStock) {
        // Expects lpn, mtrl_code, sup_code and org_code, as built in sendMtrlRegTrayUpFuji. It
        // fails with smt.msg.1470 naming the LPN when the supplier is missing, and with
        // smt.msg.1471 when no tray row exists. Otherwise it returns the row with row_num and
        // col_num.
        if (dsLpnStock.notExistsOrIsEmpty("sup_code")) {
            String keyName = messageHelper.getColumn("lpn");
            String msg = messageHelper.getAsFormat("smt.msg.1470", new Object[]{
                    keyName,
                    dsLpnStock.getString("lpn")
            });
            throw new BusinessException(msg);
        }
        String trayMtrlSql = "select org_code,sup_code,mtrl_code,row_num,col_num from bs_sup_tray_dt \n" +
                " where sup_code=:sup_code and org_code=:org_code and mtrl_code =:mtrl_code ";
        DataRow trayMtrlParam = DataRowImpl.create();
        trayMtrlParam.setString("org_code", dsLpnStock.getString("org_code"));
        trayMtrlParam.setString("mtrl_code", dsLpnStock.getString("mtrl_code"));
        trayMtrlParam.setString("sup_code", dsLpnStock.getString("sup_code"));
        // The lookup key is the full org, supplier and material combination; the message below
        // lists supplier, org and material in that order.
        DataRow dsTrayMtrlRow = masterDaoHelper.selectOne(trayMtrlSql, trayMtrlParam);
        if (dsTrayMtrlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1471", new Object[]{trayMtrlParam.getString("sup_code"), trayMtrlParam.getString("org_code"), trayMtrlParam.getString("mtrl_code")}));
        }
        return dsTrayMtrlRow;
    }

    /**
     * 供料器绑LPN
     *
     * @param params 请求参数
     */
    public DataRow sendFeederBindingFuji(DevDepthDockSendProviderParam params) {
        // Binds one LPN to one feeder_code at one machine position. It looks up supplier data and
        // the module and slot for the position, then sends one command and records the LPN's last
        // mounting data in the queue row.
        DataRow result = CaseSensitiveDataRowImpl.create();

        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 取LPN最后一次上料信息，未传入时按alpn_id查询
        DataRow bsMnLpnRow = null;
        // A caller can pass the mounting row in to skip bsGetLpnLastMnInfo. That row only feeds
        // the queue row fields below, but it is loaded even when recording is off.
        if (businessParams.existsAndNotEmpty("bs_mn_lpn_row")) {
            bsMnLpnRow = businessParams.getObject("bs_mn_lpn_row", DataRow.class);
        } else {
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setObject("alpn_id", businessParams.getString("lpn_id"));
            bsMnLpnRow = bsService.bsGetLpnLastMnInfo(mnLpnParam);
        }

        // 补充需要的物料供应商信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code from bs_lpn_stock where lpn_id=:lpn_id ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setString("lpn_id", businessParams.getString("lpn_id"));
        // The stock row supplies mtrl_code and sup_code, which are also copied into
        // businessParams, so the position and line-device lookups below see them.
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, tempParam);
        BsUtils.setColumnCodeAndValueFromRow(businessParams, lpnStockRow, new String[]{"mtrl_code", "sup_code"});


        FujiDBCommandParamBD dto = new FujiDBCommandParamBD();
        dto.setFeederId(businessParams.getString("feeder_code"));
        dto.setDid(businessParams.getString("lpn"));
        // PartCode2 joins stock mtrl_code and sup_code, so M100 and S01 give M100S01.
        String partCode2 = gainPartCode2(lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
        dto.setPartCode2(partCode2);
        dto.setPartCode(lpnStockRow.getString("mtrl_code"));
        // qty is truncated to int; mc_id below is optional and only sent when non-empty.
        int qty = businessParams.getNumeric("qty").intValue();
        dto.setQty(qty);
        dto.setUserName(userCode);
        if (businessParams.existsAndNotEmpty("mc_id")) {
            dto.setMcId(businessParams.getInt("mc_id"));
        }

        // 查拼dmd_code、module_no、slot_no
        DataRow dmdPosParam = DataRowImpl.create();

        // Position key is org_code, dev_code, sub_code and pos_code, and only the first matching
        // row is used.
        BsUtils.setColumnCodeAndValueFromRow(dmdPosParam, businessParams, new String[]{"org_code", "dev_code", "sub_code", "pos_code"});
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(dmdPosParam);
        // When no position matches, the device row is loaded only to add its dmd_code to the
        // smt.msg.1465 error text.
        if (dmdPosDatatable.isEmpty()) {
            DataRow devRow = checkHelper.checkData("bs_dev", dmdPosParam, 1L);
            dmdPosParam.setString("dmd_code", devRow.getString("dmd_code"));

            String keyMsg = checkHelper.getColumnNameAndValue(dmdPosParam, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1465", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        DataRow dmdPosRow = dmdPosDatatable.get(0);
        // module_no and slot_no must both be non-empty, even for tray positions where the slot is
        // not sent. Integer.valueOf throws NumberFormatException on non-numeric text.
        checkModuleAndSlotNoNotNull(dmdPosRow);
        dto.setModuleNo(Integer.valueOf(dmdPosRow.getString("module_no")));
        // pos_type 2 is the tray case, which sends no slot number but uses idstt 10 and tray
        // coordinates below.
        if ((dmdPosRow.getInt("pos_type") != 2)) {
            dto.setSlotNo(Integer.valueOf(dmdPosRow.getString("slot_no")));
        }

        // idstt托盘型记录是10，槽位是-1
        dto.setIdstt(-1);
        // For trays the business params must carry pos_x, pos_y, tray_count, tray_x_max and
        // tray_y_max; otherwise idstt stays -1.
        if (dmdPosRow.getInt("pos_type") == 2) {
            dto.setIdstt(10);
            dto.setPosX(businessParams.getInt("pos_x"));
            dto.setPosY(businessParams.getInt("pos_y"));
            dto.setTrayCount(businessParams.getInt("tray_count"));
            dto.setTrayXMax(businessParams.getInt("tray_x_max"));
            dto.setTrayYMax(businessParams.getInt("tray_y_max"));
        }

        // A missing line-device row is allowed here and leaves TargetMC and DeviceComment unset,
        // unlike parts supply and stop, which throw smt.msg.1466.
        DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(businessParams);
        if (sysplDevRow != null) {
            dto.setTargetMC(sysplDevRow.getString("machine_code"));
            dto.setDeviceComment(sysplDevRow.getString("remark"));
        }

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        DataRow commandParams = fujiCombIotParamService.combIotFeederBind(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});
            // Device, position, material, LPN and mounting columns come from the mounting row
            // rather than the business params, and mo_code takes its mn_code.
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, bsMnLpnRow, new String[]{"dev_code", "sub_code", "pos_code", "mtrl_code", "main_code", "lpn_id", "lpn", "mn_inc"});
            insertDevQueueRow.setString("feeder_code", businessParams.getString("feeder_code"));
            insertDevQueueRow.setString("mo_code", bsMnLpnRow.getString("mn_code"));
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);

            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());
            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 供料器解绑LPN（逐条发送）
     *
     * @param params 请求参数
     */
    @Deprecated
    public DataRow sendFeederUnBindFuji(DevDepthDockSendProviderParam params) {
        // Sends one unbind command per lpn_list row, each with idstt -99 and its own queue id and
        // row. Only the last reply is returned and serialized, and params ends up holding only the
        // last queue row.
        DataRow result = CaseSensitiveDataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 获取解绑用的LPN列表
        List<DataRow> lpnList = businessParams.getObject("lpn_list", List.class);
        List<String> lpnIdList = lpnList.stream().map(e -> e.getString("lpn_id")).distinct().collect(Collectors.toList());
        // 查询Lpn库存信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code,lotno,mf_date from bs_lpn_stock where lpn_id in (:lpn_id_list) ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setObject("lpn_id_list", lpnIdList);
        DataTable lpnStockDataTable = masterDaoHelper.select(sql, tempParam);



        // Every iteration builds, queues and posts its own command, so a failure on a later row
        // leaves earlier rows already sent.
        for (DataRow lpnRow : lpnList) {
            FujiDBCommandParamBD dto = new FujiDBCommandParamBD();
            dto.setFeederId(lpnRow.getString("feeder_code"));
            dto.setDid(lpnRow.getString("lpn"));
            dto.setPartCode(lpnRow.getString("mtrl_code"));

            Optional<DataRowImpl> lpnStockOpt = lpnStockDataTable.stream().filter(e -> e.getString("lpn_id").equals(lpnRow.getString("lpn_id"))).findFirst();
            if (lpnStockOpt.isPresent()) {
                DataRow lpnStockRow = lpnStockOpt.get();
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
                dto.setPartCode2(partCode2);
                // Copies lotno, sup_code and mf_date from stock onto the caller's lpn row,
                // changing the list that was passed in.
                BsUtils.setColumnCodeAndValueFromRow(lpnRow, lpnStockRow, new String[]{"lotno", "sup_code", "mf_date"});
            }

            int qty = lpnRow.getNumeric("qty").intValue();
            dto.setQty(qty);
            dto.setUserName(userCode);
            // mc_id comes from the business params here, whereas the batch variant reads it from
            // each lpn row.
            if (businessParams.existsAndNotEmpty("mc_id")) {
                dto.setMcId(businessParams.getInt("mc_id"));
            }

            // 查拼dmd_code、module_no、slot_no
            DataRow dmdPosParam = DataRowImpl.create();
            // The position key comes from each lpn row, so every row needs org_code, dev_code,
            // sub_code and pos_code.
            BsUtils.setColumnCodeAndValueFromRow(dmdPosParam, lpnRow, new String[]{"org_code", "dev_code", "sub_code", "pos_code"});
            DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(dmdPosParam);
            if (dmdPosDatatable.isEmpty()) {
                DataRow devRow = checkHelper.checkData("bs_dev", dmdPosParam, 1L);
                dmdPosParam.setString("dmd_code", devRow.getString("dmd_code"));
                String keyMsg = checkHelper.getColumnNameAndValue(dmdPosParam, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
                String msg = messageHelper.getAsFormat("smt.msg.1465", new Object[]{keyMsg});
                throw new BusinessException(msg);
            }
            DataRow dmdPosRow = dmdPosDatatable.get(0);
            checkModuleAndSlotNoNotNull(dmdPosRow);
            dto.setModuleNo(Integer.valueOf(dmdPosRow.getString("module_no")));
            // slot_no is always parsed and sent here; there is no tray special case in this
            // method.
            dto.setSlotNo(Integer.valueOf(dmdPosRow.getString("slot_no")));

            dto.setIdstt(-99);

            DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(lpnRow);
            if (sysplDevRow != null) {
                dto.setTargetMC(sysplDevRow.getString("machine_code"));
                dto.setDeviceComment(sysplDevRow.getString("remark"));
            }

            long devQueueInc = -1L;
            if ("y".equals(params.getRecordDevQueue())) {
                devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
            }
            dto.setDevQueueInc(devQueueInc);

            DataRow commandParams = fujiCombIotParamService.combIotFeederUnBind(businessParams, dto);
            if (StringUtils.isNotBlank(params.getAsync())) {
                commandParams.setObject("async", params.getAsync());
                dto.setAsync(params.getAsync());
            }

            if ("y".equals(params.getRecordDevQueue())) {
                DataRow insertDevQueueRow = DataRowImpl.create();
                insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
                BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});
                BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, lpnRow, new String[]{"dev_code", "sub_code", "pos_code", "mtrl_code", "lpn_id", "lpn", "feeder_code"});
                if (lpnRow.existsAndNotEmpty("mn_inc")) {
                    insertDevQueueRow.setObject("mn_inc", lpnRow.getObject("mn_inc"));
                }
                if (lpnRow.existsAndNotEmpty("main_code")) {
                    insertDevQueueRow.setObject("main_code", lpnRow.getObject("main_code"));
                }
                if (lpnRow.existsAndNotEmpty("mn_code")) {
                    insertDevQueueRow.setObject("mo_code", lpnRow.getObject("mn_code"));
                } else {
                    insertDevQueueRow.setString("mo_code", "-");
                }
                insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
                insertDevQueueRow.setInt("devsys_type", 3);
                insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
                // 推送时间先用服务器当前时间
                insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());
                smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
                params.setSmtDevQueueRow(insertDevQueueRow);
            }
            // 发送指令，获取结果
            result = commonIotCommandService.postCommand(commandParams);
        }
        // Serializes only the reply from the final iteration; with an empty lpn_list this is the
        // empty row created at the top.
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 批量解绑供料器LPN
     *
     * @param params 请求参数
     */
    public DataRow sendFeederUnBindBatchFuji(DevDepthDockSendProviderParam params) {
        // Unbinds all lpn_list rows in one command. It builds one entry per row but does one
        // position query, one line-device lookup, draws one queue id, and writes one queue row
        // described by the first LPN.
        DataRow result = CaseSensitiveDataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 获取解绑用的LPN列表
        List<DataRow> lpnList = businessParams.getObject("lpn_list", List.class);
        List<String> lpnIdList = lpnList.stream().map(e -> e.getString("lpn_id")).distinct().collect(Collectors.toList());
        // 查询Lpn库存信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code,lotno,mf_date from bs_lpn_stock where lpn_id in (:lpn_id_list) ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setObject("lpn_id_list", lpnIdList);
        DataTable lpnStockDataTable = masterDaoHelper.select(sql, tempParam);

        // Looked up once for the whole batch and may be null, in which case no entry gets TargetMC
        // or DeviceComment.
        DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(businessParams);

        // 查拼dmd_code、module_no、slot_no
        DataRow dmdPosParam = DataRowImpl.create();
        // Loads all positions of the device once, keyed only by org_code and dev_code, and matches
        // them per row by sub_code and pos_code below.
        BsUtils.setColumnCodeAndValueFromRow(dmdPosParam, businessParams, new String[]{"org_code", "dev_code"});
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(dmdPosParam);

        FujiDBCommandParamBDList dto = new FujiDBCommandParamBDList();
        List<FujiDBCommandParamBD> dtoList = new ArrayList<FujiDBCommandParamBD>(16);
        for (DataRow lpnRow : lpnList) {

            FujiDBCommandParamBD bdDto = new FujiDBCommandParamBD();
            bdDto.setFeederId(lpnRow.getString("feeder_code"));
            bdDto.setDid(lpnRow.getString("lpn"));
            bdDto.setPartCode(lpnRow.getString("mtrl_code"));

            Optional<DataRowImpl> lpnStockOpt = lpnStockDataTable.stream().filter(e -> e.getString("lpn_id").equals(lpnRow.getString("lpn_id"))).findFirst();
            if (lpnStockOpt.isPresent()) {
                DataRow lpnStockRow = lpnStockOpt.get();
                String partCode2 = gainPartCode2(lpnRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"));
                bdDto.setPartCode2(partCode2);
                BsUtils.setColumnCodeAndValueFromRow(lpnRow, lpnStockRow, new String[]{"lotno", "sup_code", "mf_date"});
            }

            int qty = lpnRow.getNumeric("qty").intValue();
            bdDto.setQty(qty);
            bdDto.setUserName(userCode);
            if (lpnRow.existsAndNotEmpty("mc_id")) {
                bdDto.setMcId(lpnRow.getInt("mc_id"));
            }

            // Picks the first position with the same sub_code and pos_code as the lpn row.
            Optional<DataRowImpl> dmdPosOpt = dmdPosDatatable.stream().filter(e -> e.getString("sub_code").equals(lpnRow.getString("sub_code")) &&
                    e.getString("pos_code").equals(lpnRow.getString("pos_code"))).findFirst();
            // A miss on any row fails the whole batch before anything is sent. The message
            // combines the device's dmd_code with that row's sub_code and pos_code.
            if (!dmdPosOpt.isPresent()) {
                DataRow devRow = checkHelper.checkData("bs_dev", dmdPosParam, 1L);
                dmdPosParam.setString("dmd_code", devRow.getString("dmd_code"));
                DataRow tempRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(tempRow, dmdPosParam, new String[]{"org_code", "dmd_code"});
                BsUtils.setColumnCodeAndValueFromRow(tempRow, lpnRow, new String[]{"sub_code", "pos_code"});
                String keyMsg = checkHelper.getColumnNameAndValue(tempRow, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
                String msg = messageHelper.getAsFormat("smt.msg.1465", new Object[]{keyMsg});
                throw new BusinessException(msg);
            }
            DataRow dmdPosRow = dmdPosOpt.get();
            checkModuleAndSlotNoNotNull(dmdPosRow);
            bdDto.setModuleNo(Integer.valueOf(dmdPosRow.getString("module_no")));
            // Tray positions (pos_type 2) send no slot number, but the slot check above still
            // requires one.
            if (dmdPosRow.getInt("pos_type") != 2) {
                bdDto.setSlotNo(Integer.valueOf(dmdPosRow.getString("slot_no")));
            }

            // idstt defaults to -1. Any lpn row that has an id_stt key overrides it, because the
            // test is exists rather than existsAndNotEmpty.
            bdDto.setIdstt(-1);
            if (lpnRow.exists("id_stt")) {
                bdDto.setIdstt(lpnRow.getInt("id_stt"));
            }

            if (sysplDevRow != null) {
                bdDto.setTargetMC(sysplDevRow.getString("machine_code"));
                bdDto.setDeviceComment(sysplDevRow.getString("remark"));
            }

            dtoList.add(bdDto);
        }

        dto.setData(dtoList);

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        DataRow commandParams = fujiCombIotParamService.combIotFeederUnBindBatch(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {

            // The batch's queue row is described by its first LPN. With recording on, an empty
            // lpn_list makes get(0) throw IndexOutOfBoundsException.
            DataRow lpnRow = lpnList.get(0);
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, lpnRow, new String[]{"sub_code", "pos_code", "mtrl_code", "lpn_id", "lpn", "feeder_code"});

            // dev_code comes from the business params, the same device the positions were loaded
            // for.
            insertDevQueueRow.setObject("dev_code", businessParams.getObject("dev_code"));
            if (lpnRow.existsAndNotEmpty("mn_inc")) {
                insertDevQueueRow.setObject("mn_inc", lpnRow.getObject("mn_inc"));
            }
            if (lpnRow.existsAndNotEmpty("main_code")) {
                insertDevQueueRow.setObject("main_code", lpnRow.getObject("main_code"));
            }
            if (lpnRow.existsAndNotEmpty("mn_code")) {
                insertDevQueueRow.setObject("mo_code", lpnRow.getObject("mn_code"));
            } else {
                insertDevQueueRow.setString("mo_code", "-");
            }
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);

            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());
            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);

        params.setResponseDataStr(CoreUtils.objectToJson(result));
        return result;
    }

    /**
     * 配料（补料）
     *
     * @param params 请求参数
     */
    public DataRow sendMtrlFillUpFuji(DevDepthDockSendProviderParam params) {
        // Sends a parts-supply command that loads the new LPN into one slot. The slot is addressed
        // by line and machine names from the line-device row plus the module and slot numbers of
        // the position.
        DataRow result = CaseSensitiveDataRowImpl.create();
        requestHelper.getUser().getUserCode();
        DataRow businessParams = params.getBusinessParams();

        // 取新LPN最后一次上料信息，未传入时按alpn_id查询
        DataRow newLpnBsMnLpnRow = null;
        // The new LPN's last mounting row both locates its stock row and fills the queue row, so
        // it must be available either way.
        if (businessParams.existsAndNotEmpty("new_lpn_bs_mn_lpn_row")) {
            newLpnBsMnLpnRow = businessParams.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
        } else {
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setObject("alpn_id", businessParams.getString("new_lpn_id"));
            newLpnBsMnLpnRow = bsService.bsGetLpnLastMnInfo(mnLpnParam);
        }

        // 补充需要的物料供应商信息
        String sql = "select lpn_id,lpn,mtrl_code,sup_code,sup_mtrl_code from bs_lpn_stock where lpn_id=:lpn_id ";
        DataRow tempParam = DataRowImpl.create();
        tempParam.setString("lpn_id", newLpnBsMnLpnRow.getString("lpn_id"));
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, tempParam);
        // Only sup_code is copied into businessParams. mtrl_code must come from the caller, and
        // PartNo below joins the two.
        BsUtils.setColumnCodeAndValueFromRow(businessParams, lpnStockRow, new String[]{"sup_code"});
        PartsSupply dto = new PartsSupply();

        DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(businessParams);
        // Unlike feeder binding, a missing line-device row is an error here (smt.msg.1466), since
        // the line and machine names are required fields.
        if (sysplDevRow == null) {
            String keyMsg = checkHelper.getColumnNameAndValue(businessParams, new String[]{"org_code", "pl_code", "dev_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1466", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        dto.setLineName(sysplDevRow.getString("line_code"));
        dto.setMachineName(sysplDevRow.getString("machine_code"));

        DataRow dmdPosParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(dmdPosParam, businessParams, new String[]{"org_code", "dev_code", "sub_code", "pos_code"});
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(dmdPosParam);
        if (dmdPosDatatable.isEmpty()) {
            DataRow devRow = checkHelper.checkData("bs_dev", dmdPosParam, 1L);
            dmdPosParam.setString("dmd_code", devRow.getString("dmd_code"));

            String keyMsg = checkHelper.getColumnNameAndValue(dmdPosParam, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1465", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        DataRow dmdPosRow = dmdPosDatatable.get(0);
        checkModuleAndSlotNoNotNull(dmdPosRow);

        // Module and slot are passed as the stored strings, not parsed to int as in the bind
        // commands.
        dto.setModuleNo(dmdPosRow.getString("module_no"));
        dto.setSlotNo(dmdPosRow.getString("slot_no"));

        // 这个是PN+供应商
        String partCode = businessParams.getString("mtrl_code") + businessParams.getString("sup_code");
        // PartNo is mtrl_code followed by sup_code, the same form gainPartCode2 produces, so M100
        // and S01 give M100S01.
        dto.setPartNo(partCode);
        dto.setReelId(businessParams.getString("new_lpn"));

        // 以下参数保持默认值
        dto.setGroupNo("1");
        dto.setSubSlotNo("0");

        // Fixed values sent on every supply command: part type "-1", no manual permission or
        // verification, TrayCount the literal "no.", empty tray coordinates and stage "1".
        dto.setPartType("-1");
        dto.setManualPermission("0");
        dto.setVerifyType("0");
        dto.setTrayCount("no.");
        dto.setTrayX("");
        dto.setTrayY("");
        dto.setStageNo("1");

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        dto.setDevQueueInc(devQueueInc);

        DataRow commandParams = fujiCombIotParamService.combIotPartsSupply(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
            dto.setAsync(params.getAsync());
        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});
            // Position, material, LPN, feeder and mounting columns all come from the new LPN's
            // mounting row, with mo_code from its mn_code.
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, newLpnBsMnLpnRow, new String[]{"dev_code", "sub_code", "pos_code", "mtrl_code", "main_code", "lpn_id", "lpn", "mn_inc", "feeder_code"});
            insertDevQueueRow.setString("mo_code", newLpnBsMnLpnRow.getString("mn_code"));
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);


            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());

            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 机台停机
     *
     * @param params 请求参数
     */
    public DataRow sendStopEquipFuji(DevDepthDockSendProviderParam params) {
        // Sends a stop command for the machine at one position, with stop_cause as the reason. It
        // never draws a queue id or inserts a queue row, so excute's finally writes a queue row
        // only when an exception occurred.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        StopEquip dto = new StopEquip();

        DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(businessParams);
        if (sysplDevRow == null) {
            String keyMsg = checkHelper.getColumnNameAndValue(businessParams, new String[]{"org_code", "pl_code", "dev_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1466", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        dto.setLineName(sysplDevRow.getString("line_code"));
        dto.setMachineName(sysplDevRow.getString("machine_code"));

        DataRow dmdPosParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(dmdPosParam, businessParams, new String[]{"org_code", "dev_code", "sub_code", "pos_code"});
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(dmdPosParam);
        if (dmdPosDatatable.isEmpty()) {
            DataRow devRow = checkHelper.checkData("bs_dev", dmdPosParam, 1L);
            dmdPosParam.setString("dmd_code", devRow.getString("dmd_code"));

            String keyMsg = checkHelper.getColumnNameAndValue(dmdPosParam, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1465", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        DataRow dmdPosRow = dmdPosDatatable.get(0);
        checkModuleAndSlotNoNotNull(dmdPosRow);

        // Module goes as its stored string, and the unit position below is slot_no plus "-0", so
        // slot 12 gives "12-0". TargetUnitId is left empty.
        dto.setModuleNo(dmdPosRow.getString("module_no"));

        // 目标位置为 槽位号-0
        dto.setTargetUnitPos(dmdPosRow.getString("slot_no") + "-" + "0");
        dto.setTargetUnitId("");

        // stop_cause is passed through unchanged, even when empty.
        dto.setReason(businessParams.getString("stop_cause"));

        DataRow commandParams = fujiCombIotParamService.combIotStopEquip(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
        }

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 发送远程消息
     *
     * @param params 请求参数
     */
    public DataRow sendMessageTextFuji(DevDepthDockSendProviderParam params) {
        // Sends a text message to one machine module. The position lookup uses only org_code,
        // dev_code and sub_code, so the first position of that sub_code decides the module, yet
        // its slot_no must still be non-empty.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        MessageText dto = new MessageText();

        DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(businessParams);
        if (sysplDevRow == null) {
            String keyMsg = checkHelper.getColumnNameAndValue(businessParams, new String[]{"org_code", "pl_code", "dev_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1466", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        dto.setLineName(sysplDevRow.getString("line_code"));
        dto.setMachineName(sysplDevRow.getString("machine_code"));

        DataRow dmdPosParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(dmdPosParam, businessParams, new String[]{"org_code", "dev_code", "sub_code"});
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(dmdPosParam);
        if (dmdPosDatatable.isEmpty()) {
            DataRow devRow = checkHelper.checkData("bs_dev", dmdPosParam, 1L);
            dmdPosParam.setString("dmd_code", devRow.getString("dmd_code"));

            String keyMsg = checkHelper.getColumnNameAndValue(dmdPosParam, new String[]{"org_code", "dmd_code", "sub_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1465", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        DataRow dmdPosRow = dmdPosDatatable.get(0);
        checkModuleAndSlotNoNotNull(dmdPosRow);

        dto.setModuleNo(dmdPosRow.getString("module_no"));

        // MessageCode is always empty; type and text come from message_type and message.
        dto.setMessageCode("");
        dto.setMessageType(businessParams.getString("message_type"));
        dto.setMessage(businessParams.getString("message"));

        DataRow commandParams = fujiCombIotParamService.combIotMessageText(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
        }

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 按工单与板面查询吸嘴信息
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendGetNozzleFuji(DevDepthDockSendProviderParam params) {
        // Nozzle query built from the line name plus mo_code and bom_side. It puts no async key on
        // the command and writes no queue row.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();
        FujiDBCommandParamSL dto = new FujiDBCommandParamSL();

        DataRow sysplDevRow = smtDevDepthDockCommonService.getSysplDevByOrgPlDev(businessParams);
        if (sysplDevRow == null) {
            String keyMsg = checkHelper.getColumnNameAndValue(businessParams, new String[]{"org_code", "pl_code", "dev_code"});
            String msg = messageHelper.getAsFormat("smt.msg.1466", new Object[]{keyMsg});
            throw new BusinessException(msg);
        }
        dto.setLineName(sysplDevRow.getString("line_code"));

        dto.setMoCode(businessParams.getString("mo_code"));
        dto.setBomSide(businessParams.getString("bom_side"));

        // Only the line name is taken from the line-device row; the machine code is not used here.
        DataRow commandParams = fujiCombIotParamService.combIotFindNz(businessParams, dto);
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 查询物料上料记录FIND-PMADC
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendFindPmadcFuji(DevDepthDockSendProviderParam params) {
        // Query keyed only by PartCode2 from mtrl_code and sup_code in the business params; it
        // needs no line or position lookup.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();
        FujiDBCommandParamAVL dto = new FujiDBCommandParamAVL();

        String partCode2 = gainPartCode2(businessParams.getString("mtrl_code"), businessParams.getString("sup_code"));
        dto.setPartCode2(partCode2);

        DataRow commandParams = fujiCombIotParamService.combIotFindPmadc(businessParams, dto);
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * PSN信息查询GET-PSN
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendGetPsnFuji(DevDepthDockSendProviderParam params) {
        // Query keyed only by the LPN string as Did; the rest of the command is left to
        // combIotGetPsn.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        FujiDbCommandParamLpn dto = new FujiDbCommandParamLpn();

        dto.setDid(businessParams.getString("lpn"));

        DataRow commandParams = fujiCombIotParamService.combIotGetPsn(businessParams, dto);
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 撤销投料PS-UNDO
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendPsUndoFuji(DevDepthDockSendProviderParam params) {
        // Reached from excute with devOptType 13. Like the stop command it never inserts a queue
        // row, but it does forward async.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        FujiDbCommandParamLpn dto = new FujiDbCommandParamLpn();

        dto.setDid(businessParams.getString("lpn"));

        DataRow commandParams = fujiCombIotParamService.combIotPsUndo(businessParams, dto);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());
        }
        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 根据Feeder查询绑定物料FIND-BD
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendFindBindingByFeederFuji(DevDepthDockSendProviderParam params) {
        // Query keyed only by feeder_code; the sibling below fills Did instead with the same DTO
        // type.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        FujiDBCommandParamFINDBD dto = new FujiDBCommandParamFINDBD();

        dto.setFeederId(businessParams.getString("feeder_code"));

        DataRow commandParams = fujiCombIotParamService.combIotQryFeederBindByFeeder(businessParams, dto);

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 根据LPN查询绑定Feeder FIND-BD
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendFindBindingByLpnFuji(DevDepthDockSendProviderParam params) {
        // Query keyed only by the LPN string; neither find-binding query forwards async or writes
        // a queue row.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        FujiDBCommandParamFINDBD dto = new FujiDBCommandParamFINDBD();

        dto.setDid(businessParams.getString("lpn"));

        DataRow commandParams = fujiCombIotParamService.combIotQryFeederBindByLpn(businessParams, dto);

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 清除料点锁TLOC-CLEAR
     *
     * @param params 参数
     * @return 指令返回结果
     */
    public DataRow sendClearTlocFuji(DevDepthDockSendProviderParam params) {
        // Builds the lock-clear command without a DTO, from a row of org_code, pl_code, dev_code
        // and lpn plus dev_queue_inc and async.
        DataRow result = CaseSensitiveDataRowImpl.create();
        DataRow businessParams = params.getBusinessParams();

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, businessParams, new String[]{"org_code", "pl_code", "dev_code", "lpn"});

        long devQueueInc = -1L;
        if ("y".equals(params.getRecordDevQueue())) {
            devQueueInc = masterDaoHelper.getSequenceValue("dev_queue_inc");
        }
        p.setObject("dev_queue_inc", devQueueInc);
        // async is put on the builder's input row even when blank, and set again on the built
        // command only when non-blank.
        p.setObject("async", params.getAsync());
        DataRow commandParams = fujiCombIotParamService.combIotClearTloc(p);
        if (StringUtils.isNotBlank(params.getAsync())) {
            commandParams.setObject("async", params.getAsync());

        }

        if ("y".equals(params.getRecordDevQueue())) {
            DataRow insertDevQueueRow = DataRowImpl.create();
            insertDevQueueRow.setObject("dev_queue_inc", devQueueInc);
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"org_code", "dev_opt_type", "ims_exec_type"});
            // dev_opt_type is overwritten with 8 after the copy, so a lock-clear queue row carries
            // the same type as the batch unbind branch in excute instead of 14.
            insertDevQueueRow.setObject("dev_opt_type", 8);
            // 填充dev_code、mtrl_code、lpn_id、lpn字段
            BsUtils.setColumnCodeAndValueFromRow(insertDevQueueRow, businessParams, new String[]{"dev_code", "mtrl_code", "lpn_id", "lpn"});
            insertDevQueueRow.setString("mo_code", "-");
            insertDevQueueRow.setString("third_mc", commandParams.getString("iot_dev_code"));
            insertDevQueueRow.setInt("devsys_type", 3);
            insertDevQueueRow.setObject("send_data", CoreUtils.objectToJson(commandParams));
            // 推送时间先用服务器当前时间
            insertDevQueueRow.setObject("send_date", masterDaoHelper.getServerDateTime());
            smtDevDepthDockCommonService.insertSmtDevQueue(insertDevQueueRow);
            params.setSmtDevQueueRow(insertDevQueueRow);
        }

        // 发送指令，获取结果
        result = commonIotCommandService.postCommand(commandParams);
        params.setResponseDataStr(CoreUtils.objectToJson(result));

        return result;
    }

    /**
     * 检查模组、槽位不能为空
     */
    private void checkModuleAndSlotNoNotNull(DataRow dmdPosRow) {
        // Both checks use smt.msg.1469 with the position keys and the missing column's label.
        // module_no is tested first, so a row missing both reports only module_no.
        if (dmdPosRow.notExistsOrIsEmpty("module_no")) {
            String keyMsg = checkHelper.getColumnNameAndValue(dmdPosRow, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            String colMsg = messageHelper.getColumn("module_no");
            String msg = messageHelper.getAsFormat("smt.msg.1469", new Object[]{
                    keyMsg,
                    colMsg
            });
            throw new BusinessException(msg);
        }
        if (dmdPosRow.notExistsOrIsEmpty("slot_no")) {
            String keyMsg = checkHelper.getColumnNameAndValue(dmdPosRow, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            String colMsg = messageHelper.getColumn("slot_no");
            String msg = messageHelper.getAsFormat("smt.msg.1469", new Object[]{
                    keyMsg,
                    colMsg
            });
            throw new BusinessException(msg);
        }
    }

    /**
     * PART P/N：物料编码 + 供应商编码
     *
     * @param mtrlCode 物料编码
     * @param supCode  供应商编码
     * @return PART P/N
     */
    private String gainPartCode2(String mtrlCode, String supCode) {
        // Plain concatenation with no separator: (M100, S01) gives M100S01. Java string
        // concatenation renders a null argument as "null", so (M100, null) gives M100null.
        String partCode2 = mtrlCode + supCode;
        return partCode2;
    }

    private DataRow mockGetResult() {
        // Returns a fixed row with the same ret_* keys as getResultInfo: ret_code 0, a canned
        // message, empty data and a null exception.
        DataRow resultRow = DataRowImpl.create();
        resultRow.setObject("ret_code", 0);
        resultRow.setObject("ret_msg", "模拟异常信息：报错xxx");
        resultRow.setObject("ret_data", "");
        resultRow.setNull("ret_exception");
        return resultRow;
    }

    /**
     * 模拟iot返回结果
     *
     * @return 模拟结果
     */
    private DataRow mockGetIotResult() {
        // Serializes a ResultDto with code 0 and nested data {code 5000, msg} to JSON and reads it
        // back as a Map. The returned row therefore holds plain maps instead of the Params object.
        ResultDto ret = new ResultDto();
        ret.setCode(0);
        ret.setMessage("报错返回信息xxx");
        Params iotRetRow = new Params();
        iotRetRow.setObject("code", 5000);
        iotRetRow.setObject("msg", "返回信息xxx");
        ret.setData(iotRetRow);
        String retJson = CoreUtils.objectToJson(ret);
        // 模拟IOT的返回信息
        Map<String, Object> retMap = CoreUtils.jsonToObject(retJson, Map.class);
        DataRow resultRow = DataRowImpl.create();
        resultRow.addMap(retMap);
        return resultRow;
    }

}
