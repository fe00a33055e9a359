/*
 * Handles two kinds of incoming calls from a smart warehouse: the callback that reports how a
 * queued warehouse instruction ran, and exception reports about storage locations. The callback
 * loads the instruction row from wms_swh_queue. On success it runs the subclass hook doImsProcess;
 * otherwise it marks the instruction's storage locations as failed. It then writes the resulting
 * statuses, timing and response JSON back to the queue table in a finally block. Afterwards it
 * calls the doImsProcessFailed hook whenever the instruction did not finish, and throws when IMS
 * processing itself failed. Subclasses supply the business work by overriding the two empty hooks.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.dto.ZkuSwhReportReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsSmartWarehouseLogService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ResultDto;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能仓回调Sevice
 */
public class BaseWmsSmartWarehouseCallbackService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WcsSmartWarehouseLogService wcsSmartWarehouseLogService;

    @Autowired
    protected WmsSwhQueueService wmsSwhQueueService;

    /**
     * 智能仓执行回调，智能仓执行回调，正常进入到做业务系统的处理。
     *
     * <pre>参数：</pre>
     * <pre>{@code swh_queue_inc = <智能仓指令队列号> }</pre>
     * <pre>{@code request_data = <请求接口数据> }</pre>
     *
     * @param params 参数，必须包含{swh_queue_inc=<智能仓指令队列号>/request_data=<请求接口数据>}
     * @return 空
     */
    public DataRow zkuSmartWarehouseCallback(DataRow params) {
        // 参数校验
        checkHelper.checkParams(params, new String[]{"swh_queue_inc", "request_data"}, 3L);
        // request_data is converted into the callback DTO, whose stat field chooses the path
        // below, with 0 meaning success.
        ZkuSwhCallbackReqApiDto reqApiDto = params.getObject("request_data", ZkuSwhCallbackReqApiDto.class);

        int callbackStat = reqApiDto.getStat();
        long swhQueueInc = params.getLong("swh_queue_inc");

        // 获取智能仓指令
        DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1);
        // The device code is copied into params so that the hooks, which receive params, can see
        // which warehouse device sent the callback.
        params.setObject("swh_dev_code", drSwhQueue.getObject("swh_dev_code"));

        // 检查业务指令状态
        checkHelper.checkStat(drSwhQueue, "swh_queue_inc", "queue_status", 1, 2);
        // 初始化业务指令状态
        int queueStatus = drSwhQueue.getInt("queue_status");
        // These three statuses start from the stored row and are overwritten only on the paths
        // below, so any path that leaves one untouched writes its old value back.
        int imsStatus = drSwhQueue.getInt("ims_status");
        int execStatus = drSwhQueue.getInt("exec_status");
        // 操作类型(1-上架，2-下架，3-盘点)
        int swhOpType = drSwhQueue.getInt("swh_op_type");

        DataRow updateSwhQueue = new DataRowImpl();
        // 更新指令队列表
        updateSwhQueue.setObject("swh_data", CoreUtils.objectToJson(reqApiDto));
        // exec_date is stamped before processing for every callback, whereas ims_date is stamped
        // only on the success path.
        updateSwhQueue.setDate("exec_date", masterDaoHelper.getServerDateTime(true));

        // 记录处理消耗时间
        long startTime = System.currentTimeMillis();
        // Stays empty unless an exception occurs, so both successful callbacks and
        // warehouse-reported failures send an empty message back.
        String imsReMsg = "";
        try {
            // 指令执行状态  0--执行成功 其他--执行失败
            if (0 == callbackStat) {
                updateSwhQueue.setDate("ims_date", masterDaoHelper.getServerDateTime(true));

                // 执行业务系统的处理，子类自己完成智能仓处理，做完成即可
                this.doImsProcess(params, drSwhQueue);

                // 返回为0，回调成功
                imsStatus = 1;
                // 3-指令已执行完成
                queueStatus = 3;
                execStatus = 1;
            } else {
                // 回调执行失败，出现了业务处理异常
                if (1 == swhOpType
                        || 2 == swhOpType) {

                    // 仓位加锁
                    String qryStoreloc = "select org_code, store_code, storeloc_code \n" +
                            "from bs_storeloc \n" +
                            "where org_code = :org_code and store_code = :store_code " +
                            "and swh_dev_code = :swh_dev_code \n" +
                            "and swh_area = :swh_area and swh_devlayer_no = :swh_devlayer_no and swh_loc_no = :swh_loc_no";
                    // The queue row itself supplies the named parameters, so only locations
                    // matching its org, store, device and position are selected.
                    DataTable dsStoreloc = masterDaoHelper.select(qryStoreloc, drSwhQueue);
                    // Each matched location is given the warehouse's message and execute status 2
                    // through the queue service, all inside one call to
                    // doMasterTransactionWrapper.
                    checkHelper.doMasterTransactionWrapper(() -> {
                        dsStoreloc.forEach(drStoreloc -> {
                            drStoreloc.setObject("swh_errmsg", reqApiDto.getMessage());
                            wmsSwhQueueService.updateStorelocByExecuteStatus(drStoreloc,
                                    String.valueOf(2));
                        });
                    });
                }
                // 指令处理异常
                queueStatus = 5;
                // imsStatus keeps its stored value here, because the warehouse failed rather than
                // IMS; only the exception path sets it to 2.
                execStatus = 2;
            }
        } catch (Exception e) {
            logger.error("\u667a\u6167\u4e2d\u592e\u4ed3\u56de\u8c03\u4ed3\u50a8\u6307\u4ee4\u5e8f\u53f7\uff1a{}\uff0c\u5904\u7406\u5f02\u5e38\uff1a{}", swhQueueInc, e);
            String strackMsg = CoreUtils.throwableToStrackMsg(e);
            // 写输错误日志
            String errorMsg = messageHelper.getAsFormat("bs.msg.2058", drSwhQueue.getLong("swh_queue_inc")
                    , strackMsg);
            wcsSmartWarehouseLogService.writeLog(drSwhQueue.getString("swh_dev_code"), errorMsg);

            // 回传WMS为异常信息
            imsReMsg = strackMsg;
            // Business exceptions send their own message back; other exceptions send the stack
            // text, cut to ColumnDescDef.STR_MAX characters so that it fits the column.
            if (e instanceof BusinessException) {
                imsReMsg = e.getMessage();
            } else if (strackMsg.length() > ColumnDescDef.STR_MAX.getSize()) {
                imsReMsg = strackMsg.substring(0, ColumnDescDef.STR_MAX.getSize());
            }

            // 回调失败，将直接判定为指令处理异常
            // 指令处理状态(0：指令尚未处理；1：指令正常完成；2：指令处理异常)
            imsStatus = 2;
            // execStatus is not changed here, so an exception raised before the status
            // assignments, for example inside doImsProcess, leaves the stored exec_status in
            // place.
            queueStatus = 6;

            updateSwhQueue.setString("ims_re_msg", imsReMsg);
            // 进行仓位释放
            drSwhQueue.setString("swh_errmsg", imsReMsg);
        } finally {
            // 处理耗时
            long timeCost = System.currentTimeMillis() - startTime;
            // 更新IMS处理耗时
            updateSwhQueue.setNumeric("ims_time", BigDecimal.valueOf(timeCost / 1000));

            // 写回传数据
            ResultDto respApiDto = new ResultDto();
            respApiDto.setMessage(imsReMsg);
            // Code 0 is reported only when imsStatus ended at 1; every other outcome reports 5000.
            if (imsStatus == 1) {
                respApiDto.setCode(0);
            } else {
                respApiDto.setCode(5000);
            }
            updateSwhQueue.setObject("exec_re_data", CoreUtils.objectToJson(respApiDto));
            // 更新指令状态
            updateSwhQueue.setObject("exec_status", execStatus);
            updateSwhQueue.setInt("ims_status", imsStatus);
            updateSwhQueue.setInt("queue_status", queueStatus);

            // 看更新的字段，值是否有变化，如果没有变化，那么就将队列表已有的值赋上
            BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, "swh_queue_inc",
                    "exec_status", "ims_status", "ims_re_msg", "ims_time", "queue_status");

            // 更新队列表
            masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);

            // 把更新后的数据，覆盖已有队列表数据
            BsUtils.copyNotBlankValue(updateSwhQueue, drSwhQueue, "ims_status", "queue_status");
        }

        // 回调业务处理返回状态不是 “指令已执行完成” 情况下
        if (3 != queueStatus) {
            // 回调业务处理失败，业务失败处理
            this.doImsProcessFailed(params, drSwhQueue);
        }
        // 回调业务处理状态异常，抛异常，目的是回写回调接口，智能仓才知道回调失败
        if (2 == imsStatus) {
            // Thrown only after the queue update and the failure hook have run, so both are done
            // before the caller sees the error.
            throw new BusinessException(imsReMsg);
        }

        // A normal return, including a warehouse-reported failure where imsStatus is not 2, yields
        // an empty row.
        return DataRowImpl.create();
    }

    /**
     * 具体业务操作，业务处理成功后，需要修改业务系统数据
     *
     * @param params      params
     * @param drSwhQueue 智能仓指令
     */
    protected void doImsProcess(DataRow params, DataRow drSwhQueue) {

    }

    /**
     * 具体业务操作，业务处理失败后，需要把把状态做处理，目的是确保业务指令系统和智能仓数据一致
     *
     * @param params      params
     * @param drSwhQueue 智能仓指令
     */
    protected void doImsProcessFailed(DataRow params, DataRow drSwhQueue) {

    }

    /**
     * 处理智能仓异常上报
     *
     * @param params 参数和用到的字段：request_data=<请求接口数据>
     * @return 返回空
     */
    public DataRow zkuExceptionReport(DataRow params) {
        // 参数校验
        checkHelper.checkParams(params, new String[]{"request_data"}, 3L);
        ZkuSwhReportReqApiDto reqApiDto = params.getObject("request_data", ZkuSwhReportReqApiDto.class);

        checkHelper.checkDtoFieldNotEmpty(reqApiDto);

        DataRow result = new DataRowImpl();

        params.setObject("swh_dev_code", reqApiDto.getSwhDevCode());
        params.setObject("swh_area", reqApiDto.getSwhArea());
        params.setObject("swh_devlayer_no", reqApiDto.getSwhDevlayerNo());
        params.setObject("swh_loc_no", reqApiDto.getSwhLocNo());
        params.setObject("swh_loc_layer", reqApiDto.getSwhLocLayer());

        // The device row is found from the location fields just copied into params, and its
        // org_code is then added so the storeloc query can filter by organization.
        DataRow drDevSwh = checkHelper.checkData("bs_swh_dev", params, 1);
        params.setObject("org_code", drDevSwh.getObject("org_code"));

        // 异常类型。1:离散堆垛机空货位信息（IMS回收指定位置空货位信息）
        int type = reqApiDto.getType();
        // Only type 1 is handled; any other type returns the empty result without changing
        // anything.
        if (1 == (type)) {
            StringBuilder query = new StringBuilder();
            query.append("select org_code, store_code, storeloc_code \n");
            query.append("from bs_storeloc \n");
            // Locations are restricted to the reporting device within its organization before any
            // optional condition is appended.
            query.append("where org_code = :org_code and swh_dev_code = :swh_dev_code \n");
            if (StringUtils.isNotBlank(reqApiDto.getSwhArea())) {
                query.append("and swh_area = :swh_area \n");
            }
            if (StringUtils.isNotBlank(reqApiDto.getSwhArea())) {
                query.append("and swh_devlayer_no = :swh_devlayer_no \n");
            }
            if (StringUtils.isNotBlank(reqApiDto.getSwhArea())) {
                query.append("and swh_loc_no = :swh_loc_no \n");
            }
            if (StringUtils.isNotBlank(reqApiDto.getSwhArea())) {
                query.append("and swh_loc_layer = :swh_loc_layer \n");
            }
            DataTable dsStoreloc = masterDaoHelper.select(query.toString(), params);
            checkHelper.doMasterTransactionWrapper(() -> {
                dsStoreloc.forEach(drStoreloc -> {
                    // Each matched location gets the fixed bs.msg.1264 message instead of
                    // warehouse-provided text, together with the same execute status 2 that the
                    // callback uses for failures.
                    drStoreloc.setObject("swh_errmsg", messageHelper.get("bs.msg.1264"));
                    wmsSwhQueueService.updateStorelocByExecuteStatus(drStoreloc, String.valueOf(2));
                });
            });
        }
        // result is never filled, so callers receive an empty row.
        return result;
    }
}
