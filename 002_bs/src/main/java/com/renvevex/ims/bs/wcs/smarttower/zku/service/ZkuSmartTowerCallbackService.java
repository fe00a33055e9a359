/*
 * Handles a callback pushed by a smart tower and always answers with a ZkuMtCommonRespApiDto that
 * echoes the request's id, MakeRand and Sign. The device row is looked up by the request id, and
 * the queue row by the numeric serverNo. Queue rows whose queue_status is 1 or 2 go to
 * bsLinkCommonInterface.saveForSmartTowerCallback. Exceptions are logged through
 * WcsSmartTowerLogService and reported as status "3". The finally block writes the queue row back
 * only when a valid row was found, so early returns and rejected rows leave the table untouched.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.service;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonRespApiDto;
import com.renvevex.ims.bs.wcs.util.WcsSmartTowerLogService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ZkuSmartTowerCallbackService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    @Autowired
    private WcsSmartTowerLogService wcsSmartTowerLogService;

    public ZkuMtCommonRespApiDto mtCallback(ZkuMtCommonReqApiDto reqApiDto) {
        // The request id is the device code, and it is echoed as the reply id so the tower can
        // match the answer.
        String swhDevCode = reqApiDto.getId();
        //构建响应
        ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
        respApiDto.setId(swhDevCode);
        respApiDto.setMakeRand(reqApiDto.getMakeRand());
        respApiDto.setSign(reqApiDto.getSign());
        // The default reply is status "0"; only the invalid-status branch and the catch block
        // overwrite it, so both early returns send this default.
        respApiDto.setStatus("0");
        respApiDto.setError(messageHelper.get("bs.msg.1146"));

        //常规处理回调
        DataRow params = new DataRowImpl();
        //1.标记是否已获取到有效数据
        boolean isExistQueue = false;
        //2.队列数据
        DataRow drSwhQueue = new DataRowImpl();
        // Starts with the callback JSON and the execution time; a successful save below replaces
        // the whole row with the one saveForSmartTowerCallback returns.
        DataRow updateSwhQueue = new DataRowImpl();
        //3.回传api
        updateSwhQueue.setObject("swh_data", CoreUtils.objectToJson(reqApiDto));
        //4.设备执行时间
        updateSwhQueue.setDate("exec_date", masterDaoHelper.getServerDateTime(true));
        String imsReMsg = "";
        try {
            params.setString("swh_dev_code", swhDevCode);
            // The device row supplies org_code and swh_dmd_brand, which are added to params for
            // the queue lookup and the save call.
            DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", params, 1L);
            params.setString("org_code", drSwhDev.getString("org_code"));
            params.setInt("swh_dmd_brand", drSwhDev.getInt("swh_dmd_brand"));
            params.setObject("request_data", reqApiDto);
            String serverNo = reqApiDto.getServerNo();
            // serverNo becomes the BigDecimal queue key, so a non-numeric value returns the
            // default reply with no queue lookup or update.
            if (CoreUtils.isNumeric(serverNo)) {
                //检查并获取队列数据
                String optType = reqApiDto.getOpType();
                if ("7".equals(optType)) {//连接测试，不处理
                    return respApiDto;
                }
                params.setNumeric("swh_queue_inc", new BigDecimal(serverNo));
                drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1L);
                int queueStatus = drSwhQueue.getInt("queue_status");
                // Only queue_status 1 or 2 accepts a callback; a row in status 6, for example,
                // gets status "3" with the column-status message, and isExistQueue stays false, so
                // the row is not rewritten.
                if (1 != queueStatus && 2 != queueStatus) {
                    respApiDto.setStatus("3");
                    respApiDto.setError(checkHelper.getColumnStatNotOptMsg(drSwhQueue,
                            "swh_queue_inc", "queue_status"));
                } else {
                    // Set before the save so that if saveForSmartTowerCallback throws, the finally
                    // block still writes the failure onto this queue row.
                    isExistQueue = true;
                    updateSwhQueue = bsLinkCommonInterface.saveForSmartTowerCallback(params, drSwhQueue);
                }
            } else {
                return respApiDto;
            }
        } catch (Exception e) {
            logger.error("料塔回调处理异常：", e);
            String strackMsg = CoreUtils.throwableToStrackMsg(e);
            String errorMsg = messageHelper.getAsFormat("bs.msg.2058", reqApiDto.getServerNo(), strackMsg);
            wcsSmartTowerLogService.writeLog(reqApiDto.getId(), errorMsg);
            respApiDto.setStatus("3");
            respApiDto.setError(e.getMessage());
            // The stack text is cut to the STR_MAX column size before it is stored as ims_re_msg.
            if (strackMsg.length() > ColumnDescDef.STR_MAX.getSize()) {
                imsReMsg = strackMsg.substring(0, ColumnDescDef.STR_MAX.getSize());
            } else {
                imsReMsg = strackMsg;
            }
        } finally {
            //只要获取到了有效数据，都应该更新队列
            if (isExistQueue) {
                //回调处理未记录原值时，记录原值并更新状态
                if (updateSwhQueue.notExistsOrIsEmpty("old_swh_queue_inc")) {
                    //A.拷贝以前的值
                    BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue,
                            new String[]{"swh_queue_inc", "exec_status", "ims_status",
                                    "ims_re_msg", "ims_time", "queue_status"});
                    // Reached when the saved row lacks old_swh_queue_inc, or when the save threw
                    // and the row still holds only the callback JSON and execution time. The old
                    // values were copied from drSwhQueue just above. imsReMsg is empty unless the
                    // catch ran.
                    updateSwhQueue.setDate("ims_date", masterDaoHelper.getServerDateTime(true));
                    updateSwhQueue.setObject("ims_status", 2);
                    updateSwhQueue.setObject("queue_status", 6);
                    updateSwhQueue.setString("ims_re_msg", imsReMsg);
                }
                //回传响应数据
                updateSwhQueue.setObject("exec_re_data", CoreUtils.objectToJson(respApiDto));
                //更新队列数据
                masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);
            }
        }
        // Both early returns also pass through finally, but isExistQueue is false there, so no
        // update runs.
        return respApiDto;
    }

}
