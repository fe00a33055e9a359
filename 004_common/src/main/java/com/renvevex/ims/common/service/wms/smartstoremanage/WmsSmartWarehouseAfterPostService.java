/*
 * Maps the outcome of a smart warehouse API call onto rows of wms_swh_queue; postResult holds the
 * request, the response, any error and the timing. The public method takes either one queue number
 * or a group of them and reads the matching rows. For each row it builds an update through
 * updateSwhQueueByResp, which sets the send, execution and queue status from the response. When a
 * recall task (operation type 2) does not reach queue status 2, that helper also releases the
 * LPN's smart warehouse lock through the unlock service before the update is written. Everything
 * runs in one master transaction.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhBatchTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhCommonRespApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhSingleTakeOutReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsSmartWarehouseAfterPostService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;

    /**
     * 根据智慧立库调用api结果更新智慧立库队列表
     *
     * @param params
     * @param postResult
     */
    @MasterTransactional
    public void updateSwhQueueBySmartWarehouseResp(DataRow params, DataRow postResult) {
        // Brand, device code and URL must all be present; the device code also filters the group
        // query.
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand", "swh_dev_code", "api_url"}, 3);
        String swhDevCode = params.getString("swh_dev_code");
        if (params.existsAndNotEmpty("swh_queue_inc")) {
            //单行智慧立库队列
            DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 0);
            if (drSwhQueue == null) {
                return;
            }
            int queueStatus = drSwhQueue.getInt("queue_status");
            if (0 == queueStatus) {
                DataRow updateSwhQueue = updateSwhQueueByResp(drSwhQueue, postResult);
                // The row is fetched again after the status mapping, and the fetched row supplies
                // the old values of the listed columns for the update, not the row passed to the
                // helper.
                drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1);
                BsUtils.setOldColumnCodeAndValueFromRowOrOld(
                        updateSwhQueue,
                        drSwhQueue,
                        new String[]{
                                "swh_queue_inc",
                                "swh_dev_code",
                                "send_status",
                                "send_data",
                                "send_re_time",
                                "exec_status",
                                "queue_status",
                        });
                masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);
            }
        }

        if (params.existsAndNotEmpty("swh_queue_inc_group")) {
            //智慧立库队列
            List<Long> swhQueueIncList = new ArrayList<Long>(16);
            DataRow qryParams = DataRowImpl.create()
                    .setObject("swh_dev_code", swhDevCode)
                    .setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1))
                    .setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1))
                    .setObject("swh_queue_inc_list", swhQueueIncList);
            DataTable dsSwhQueueInc = params.getObject("swh_queue_inc_group", DataTable.class);
            DataTable dsSwhQueue = new DataTable();
            // Only rows for this device that are unsent (send_status 0), still at queue_status 0
            // and created within one day either side of the server time are picked. Ids outside
            // that window are not updated.
            String sql = ""
                    + "select swh_queue_inc, swh_op_type, swh_dev_code, org_code, lpn_id, \n"
                    + "send_status, send_date, send_data, send_re_time, exec_status, queue_status, is_del \n"
                    + "from wms_swh_queue \n"
                    + "where swh_queue_inc in (:swh_queue_inc_list) and swh_dev_code = :swh_dev_code \n"
                    + "and send_status = 0 and queue_status = 0 \n"
                    + "and created_date between :before_date and :after_date";

            // Ids go into the IN list in chunks of 100. With 250 ids, selects run after the 100th
            // and the 200th id, and the list is cleared each time; the last 50 are queried after
            // the loop.
            if (dsSwhQueueInc.size() > 100) {
                long count = 0;
                for (int i = 0; i < dsSwhQueueInc.size(); i++) {
                    count = count + 1;
                    DataRow drSwhQueue = dsSwhQueueInc.get(i);
                    swhQueueIncList.add(drSwhQueue.getLong("swh_queue_inc"));
                    if (count >= 100) {
                        count = 0;
                        DataTable dsBatchSwhQueue = masterDaoHelper.select(sql, qryParams);
                        dsSwhQueue.addRows(dsBatchSwhQueue.getRows());
                        swhQueueIncList.clear();
                    }
                }

                // count holds the ids gathered since the last chunk; with exactly 200 ids it is 0
                // here and no extra select runs.
                if (count > 0) {
                    DataTable dsBatchSwhQueue = masterDaoHelper.select(sql, qryParams);
                    dsSwhQueue.addRows(dsBatchSwhQueue.getRows());
                }
            } else {
                // 100 ids or fewer are queried in a single select.
                for (DataRow drSwhQueue : dsSwhQueueInc.getRows()) {
                    swhQueueIncList.add(drSwhQueue.getLong("swh_queue_inc"));
                }
                dsSwhQueue = masterDaoHelper.select(sql, qryParams);
            }
            List<DataRow> updateSwhQueueList = new ArrayList<>();
            // Each selected row is mapped as in the single path, but the selected row itself
            // supplies the old values, and all updates are written in one batch call.
            dsSwhQueue.forEach(drSwhQueue -> {
                DataRow updateSwhQueue = updateSwhQueueByResp(drSwhQueue, postResult);
                BsUtils.setOldColumnCodeAndValueFromRowOrOld(
                        updateSwhQueue,
                        drSwhQueue,
                        new String[]{
                                "swh_queue_inc",
                                "swh_dev_code",
                                "send_status",
                                "send_data",
                                "send_re_time",
                                "exec_status",
                                "queue_status",
                        });
                updateSwhQueueList.add(updateSwhQueue);
            });
            masterDaoHelper.updateTable("wms_swh_queue",updateSwhQueueList);
        }
    }

    //=======================================================
    //    Private Methods
    //=======================================================

    /**
     * 根据智慧立库调用api结果更新智慧立库队列表
     *
     * @param drSwhQueue
     * @param postResult
     * @return
     */
    private DataRow updateSwhQueueByResp(DataRow drSwhQueue, DataRow postResult) {
        // Builds the update for one queue row without writing it. If postResult has error_msg,
        // send_status becomes 2, queue_status becomes 4, and exec_status is not put in the update.
        // Otherwise send_status is 1. A response code of "0" then gives exec_status 0 with
        // queue_status 2 for operation type 2, or 3 for any other type. Any other code gives
        // exec_status 2 and queue_status 5.
        checkHelper.checkParams(postResult, new String[]{"api_url", "swh_dmd_brand"}, 3);
        int swhOpType = drSwhQueue.getInt("swh_op_type");
        int sendStatus = drSwhQueue.getInt("send_status");
        int execStatus = drSwhQueue.getInt("exec_status");
        int queueStatus = drSwhQueue.getInt("queue_status");
        boolean isCancel = isCancel(postResult);//结果说明下架任务被人工取消
        if(isCancel){
            execStatus = 3;
        }
        if (postResult.exists("error_msg")) {
            sendStatus = 2;//错误
            queueStatus = 4;//反馈错误
        } else {
            sendStatus = 1;//成功
            if (isApiResultSuccess(postResult)) {
                execStatus = 0;//等待执行
                if (2 == swhOpType) {
                    queueStatus = 2;//等待出库
                } else {
                    queueStatus = 3;//等待送货
                }
                if (isCancel) {
                    execStatus = 5;
                    queueStatus = 8;
                }
            } else {
                if (isCancel) {
                    execStatus = 4;
                } else {
                    execStatus = 2;//出库异常
                }
                queueStatus = 5;//反馈异常
            }
        }
        // A recall task (type 2) that ends in any queue status but 2 has its LPN lock released,
        // for example status 4 after an error or 5 after a rejected response. Nothing is released
        // if the LPN has no bs_lpn_stock row.
        if (2 != queueStatus && 2 == swhOpType) {
            //召回任务未进入等待出库，释放LPN的智慧立库锁定
            DataRow drLpnStock = new DataRowImpl();
            drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
            drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0);
            if (drLpnStock != null) {
                String delReason = "";
                // The release reason names the send status when the send failed and the execution
                // status otherwise, both through the same message template.
                if (2 == sendStatus) {
                    delReason = messageHelper.getAsFormat("wms.msg.2080", new Object[]{
                            messageHelper.getColumn("send_status"), //发送状态
                            columnMapHelper.getColumnValueName("send_status", sendStatus)
                    });
                } else {
                    delReason = messageHelper.getAsFormat("wms.msg.2080", new Object[]{
                            messageHelper.getColumn("exec_status"),//出库状态
                            columnMapHelper.getColumnValueName("exec_status", execStatus)
                    });
                }
                DataRow releaseParams = new DataRowImpl();
                releaseParams.setString("aorg_code", drSwhQueue.getString("org_code"));
                DataTable dsLpn = new DataTable();
                // The release service gets a one-row table that combines the queue key and state,
                // the LPN stock's lock fields and the reason.
                DataRow releaseLpn = DataRowImpl.create().addAll(drSwhQueue, new String[]{
                        "swh_queue_inc",
                        "is_del",
                        "queue_status"
                }).addAll(drLpnStock, new String[]{
                        "lpn_id",
                        "lpn",
                        "mtrl_code",
                        "lpn_lock_type",
                        "ref_lock_code"
                }).setString("del_reason", delReason);
                dsLpn.add((DataRowImpl) releaseLpn);
                releaseParams.setObject("ds_lpn", dsLpn);
                wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(releaseParams);
                // These change the passed-in row in place; the returned update still takes
                // queue_status from the local value computed above.
                drSwhQueue.setObject("is_del", "y");
                drSwhQueue.setObject("queue_status", 8);
            }
        }

        DataRowImpl updateSwhQueue = new DataRowImpl();
        updateSwhQueue.setObject("send_status", sendStatus);
        // The request DTO chosen by URL is stored as JSON and cut to the maximum string column
        // size when it is longer.
        String sendData = CoreUtils.objectToJson(getReqApiDto(postResult));
        if(sendData.length() > ColumnDescDef.STR_MAX.getSize()){
            sendData = sendData.substring(0,ColumnDescDef.STR_MAX.getSize());
        }
        updateSwhQueue.setObject("send_data", sendData);//发送参数
        updateSwhQueue.setObject("send_date", postResult.getDate("request_date"));
        // Response data, response time and execution status go into the update only when the send
        // succeeded; on an error those columns are not in the update row.
        if (1 == sendStatus) {
            updateSwhQueue.setObject("send_re_data", postResult.getString("response_data"));//接收参数
            // The cost in milliseconds is divided as a long before conversion, so 2500 ms is
            // stored as 2 seconds and the fraction is dropped.
            updateSwhQueue.setObject("send_re_time", BigDecimal.valueOf(postResult.getLong("resp_time_cost") / 1000));//接收用时
            updateSwhQueue.setObject("exec_status", execStatus);
        }
        updateSwhQueue.setObject("queue_status", queueStatus);
        return updateSwhQueue;
    }

    /**
     * 根据postResult的结果判断召回任务是否被人工取消
     *
     * @param params
     * @return
     */
    private boolean isCancel(DataRow params) {
        checkHelper.checkParams(params, new String[]{"api_url", "swh_dmd_brand"}, 3);
        return false;
    }

    /**
     * 根据请求参数，判断是否返回成功
     *
     * @param params
     * @return
     */
    private boolean isApiResultSuccess(DataRow params) {
        // Only brand 1 responses are read, and their code must equal the string "0"; any other
        // brand counts as not successful.
        boolean isSuccess = false;
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        if (1 == swhDmdBrand) {
            ZkuSwhCommonRespApiDto respApiDto = params.getObject("response_data", ZkuSwhCommonRespApiDto.class);
            isSuccess = "0".equals(respApiDto.getCode());
        }
        return isSuccess;
    }

    /**
     * 获取接口返回的消息
     *
     * @param params
     * @return
     */
    private String getApiResultMsg(DataRow params) {
        String resultMsg = "";
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        if (1 == swhDmdBrand) {
            ZkuSwhCommonRespApiDto respApiDto = params.getObject("response_data", ZkuSwhCommonRespApiDto.class);
            resultMsg = respApiDto.getMsg();
        }
        return resultMsg;
    }

    /**
     * 根据接口地址获取请求参数对象
     *
     * @param params
     * @return
     */
    private Object getReqApiDto(DataRow params) {
        // For brand 1 the request payload is typed by URL: batch take-out, single take-out or
        // alarm. Any other URL or brand leaves the result null.
        Object reqApiDto = null;
        String apiUrl = params.getString("api_url");
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        if (1 == swhDmdBrand) {
            if ("/APICargo/DCFSCargo".equals(apiUrl)) {
                //批量下架
                reqApiDto = params.getObject("request_data", ZkuSwhBatchTakeOutReqApiDto.class);
            }
            if ("/APICargo/DCFSUrgentCargo".equals(apiUrl)) {
                //单个下架
                reqApiDto = params.getObject("request_data", ZkuSwhSingleTakeOutReqApiDto.class);
            }
            if ("/APIError/ReportError".equals(apiUrl)) {
                //告警
                reqApiDto = params.getObject("request_data", ZkuSwhAlarmReqApiDto.class);
            }
        }
        return reqApiDto;
    }

}
