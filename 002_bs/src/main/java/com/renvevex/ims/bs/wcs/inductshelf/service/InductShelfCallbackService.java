/*
 * Handles status callbacks from two induct-shelf brands, chosen by swh_dmd_brand 4 or 5 and by the
 * api_url path, and turns them into updates of wms_swh_queue rows. The request DTO is read from
 * request_data and used to find the pending queue rows it refers to: a group of rows for brand 4
 * and a single row for brand 5. Those rows are passed to BsLinkCommonInterface for saving. The
 * values the save returns, or the failure state set in the catch block, are merged with timestamps
 * and the request and response JSON in the finally block. Each affected row is then written back,
 * and the shelf colour record for that queue id is deleted.
 */
package com.renvevex.ims.bs.wcs.inductshelf.service;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocSingleShelfReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiPutInCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiSingleInfoReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiTakeOutCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsInductShelfLogService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call state apart from its injected collaborators; each callback builds its own rows
 * and tables inside the method.
 */
@SuppressWarnings("rawtypes")
public class InductShelfCallbackService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Saves a callback for the brand and, in finally, deletes the shelf colour record for a queue
     * id.
     */
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;
    /**
     * Receives the error text, keyed by shelf device code, when a callback fails.
     */
    @Autowired
    private WcsInductShelfLogService wcsInductShelfLogService;

    /**
     * Key under which the save result can return update values for the single queue row; these are
     * merged into updateSwhQueue.
     */
    public static final String UPDATE_SWH_QUEUE_ROW = "update_swh_queue_row";
    /**
     * Key under which the save result can return a table of queue rows to update; this table
     * replaces updateSwhQueueGroup.
     */
    public static final String UPDATE_SWH_QUEUE_GROUP = "update_swh_queue_group";

    /**
     * Returns a row whose response_data holds the brand's response DTO. The DTO starts as a
     * success message and becomes a failure when the save reports ims_status 2 or any exception is
     * caught in the try. A brand other than 4 or 5 leaves the response null. The method changes
     * params in place: it overwrites the date window, lot number, device code, lpn and
     * request_data.
     */
    public DataRow inductShelfCallback(DataRow params)
    {
        // A missing brand, payload or path fails here, before the try block, so no queue row is
        // touched and no failure response is built.
        checkHelper.checkParams(params, new String[] { "swh_dmd_brand", "request_data", "api_url" }, 3);
        // swh_dmd_brand：4=诺官货架，5=锐玮货架
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        String apiUrl = params.getString("api_url");

        DataRow result = new DataRowImpl();
        // These hold whichever DTOs were chosen, so finally can serialise them for either brand;
        // both stay null for an unrecognised brand.
        Object commonReqApiDto = null; // 接口请求对象
        Object commonRespApiDto = null; // 接口响应对象
        // Both response objects exist from the start, so the save-result and catch paths can
        // switch the one matching the brand, whichever branch ran.
        NocCommonRespApiDto nocRespApiDto = new NocCommonRespApiDto();
        RuiweiCommonRespApiDto rwRespApiDto = new RuiweiCommonRespApiDto();
        // drSwhQueue starts as an empty row rather than null, so Ruiwei paths that run no lookup
        // pass the null check below and hand an empty row to the save.
        DataRow drSwhQueue = new DataRowImpl();
        DataTable swhQueueGroup = new DataTable();
        // Collects the columns to write back; finally either writes it as the single-row update or
        // merges it into every group row.
        DataRow updateSwhQueue = new DataRowImpl();
        DataTable updateSwhQueueGroup = new DataTable();

        // Every lookup below filters created_date between these two bounds, which come from server
        // time via CoreUtils with 7 days back and 1 day forward; queue rows created outside them
        // are never matched.
        params.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 7));
        params.setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // Both timestamps are set before the try, so they are written even when processing fails.
        updateSwhQueue.setDate("exec_date", masterDaoHelper.getServerDateTime(true));
        updateSwhQueue.setDate("ims_date", masterDaoHelper.getServerDateTime(true));
        String imsReMsg = "";

        try {
            if (4 == swhDmdBrand) {
                nocRespApiDto.setStatus(true);
                nocRespApiDto.setMessage(messageHelper.get("bs.msg.1146"));
                commonRespApiDto = nocRespApiDto;

                // Only this path fills swhQueueGroup; any other brand-4 path leaves it empty and
                // is rejected by the emptiness check below.
                if ("/down/update".equals(apiUrl)) {
                    // 诺官货架（出）：即出库申请完成（1）
                    NocTakeOutReqApiDto reqApiDto = params.getObject("request_data", NocTakeOutReqApiDto.class);
                    commonReqApiDto = reqApiDto;
                    // transId is compared with swh_lotno, so only rows of that lot are matched on
                    // every shelf.
                    params.setObject("swh_lotno", reqApiDto.getTransId());
                    String sql = "select swh_queue_inc, swh_op_type, swh_dev_code, store_code, storeloc_code, swh_devlayer_no, swh_loc_no, swhsrc_type,\n"
                            + "org_code, lpn_id, lpn, mtrl_code, main_code, ref_code, ims_status, ims_re_msg, ims_time, ims_type, \n"
                            + "wp_code, wu_code, dev_code, sub_code, pos_code, \n"
                            + "send_status, send_date, send_data, send_re_time, exec_status, queue_status, is_del \n"
                            + "from wms_swh_queue \n"
                            + "where swh_dev_code = :swh_dev_code and swh_loc_no in (:swh_loc_no_list) and swh_lotno = :swh_lotno \n"
                            + "and swh_op_type = 2 and send_status = 1 and exec_status = 1 and queue_status = 2 and is_del = 'n' \n"
                            + "and created_date between :before_date and :after_date";
                    List<NocSingleShelfReqApiDto> shelfs = reqApiDto.getShelfs();
                    // Runs one query per shelf for rows on that shelf whose swh_loc_no is in the
                    // shelf's LED address list, and adds each shelf's results to one group. For
                    // example, shelves with addresses [1,2] and [5] run two queries and may add up
                    // to three rows.
                    for (NocSingleShelfReqApiDto shelfReqDto : shelfs) {
                        List<Integer> swhLocNoList = shelfReqDto.getLedAddress();
                        DataRow qryParams = new DataRowImpl();
                        qryParams.addAll(params);
                        qryParams.setObject("swh_dev_code", shelfReqDto.getShelfNo());
                        qryParams.setObject("swh_loc_no_list", swhLocNoList);
                        DataTable dsSwhQueue = masterDaoHelper.select(sql, qryParams);
                        swhQueueGroup.addRows(dsSwhQueue.getRows());
                    }
                }

                // Rejects the callback when no shelf produced a pending take-out row. The
                // exception is caught below, so the caller gets a failure response instead of an
                // error.
                if (swhQueueGroup.isEmpty()) {
                    throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
                }
            }

            // dto:RuiweiPutInCallbackReqApiDto，入库完成（3）
            if (5 == swhDmdBrand) {
                // Ruiwei uses 0 for success and 1 for failure, unlike the boolean status of brand
                // 4.
                rwRespApiDto.setStatus(0);
                rwRespApiDto.setMsg(messageHelper.get("bs.msg.1146"));
                commonRespApiDto = rwRespApiDto;

                if ("/material_online_postback".equals(apiUrl)) {
                    RuiweiPutInCallbackReqApiDto reqApiDto = params.getObject("request_data", RuiweiPutInCallbackReqApiDto.class);
                    commonReqApiDto = reqApiDto;
                    // A put-in is matched by shelf id and by reel id as lpn, with op type 1.
                    // positionInfo goes into params as storeloc_code for the save but is not used
                    // in the query.
                    params.setString("swh_dev_code", reqApiDto.getShelfId());
                    params.setString("lpn", reqApiDto.getReelId());
                    params.setString("storeloc_code", reqApiDto.getPositionInfo());

                    String sql = "select swh_queue_inc, swh_op_type, swh_dev_code, store_code, storeloc_code, swh_devlayer_no, swh_loc_no, swhsrc_type,\n"
                            + "org_code, lpn_id, lpn, mtrl_code, main_code, ref_code, ims_status, ims_re_msg, ims_time, ims_type, \n"
                            + "wp_code, wu_code, dev_code, sub_code, pos_code, \n"
                            + "send_status, send_date, send_data, send_re_time, exec_status, queue_status, is_del \n"
                            + "from wms_swh_queue \n"
                            + "where swh_dev_code = :swh_dev_code and lpn = :lpn \n"
                            + "and swh_op_type = 1 and send_status = 1 and exec_status = 1 and queue_status = 2 and is_del = 'n' \n"
                            + "and created_date between :before_date and :after_date";
                    // The row found here replaces the empty initial row.
                    drSwhQueue = masterDaoHelper.selectOne(sql, params);
                }

                // dto:RuiweiTakeOutCallbackReqApiDto，出库完成（4）
                if ("/material_pick_postback".equals(apiUrl)) {
                    RuiweiTakeOutCallbackReqApiDto reqApiDto = params.getObject("request_data", RuiweiTakeOutCallbackReqApiDto.class);
                    commonReqApiDto = reqApiDto;
                    // A pick postback is matched by reel id alone, across all shelves, with op
                    // type 2.
                    params.setString("lpn", reqApiDto.getReelId());

                    String sql = "select swh_queue_inc, swh_op_type, swh_dev_code, store_code, storeloc_code, swh_devlayer_no, swh_loc_no, swhsrc_type,\n"
                            + "org_code, lpn_id, lpn, mtrl_code, main_code, ref_code, ims_status, ims_re_msg, ims_time, ims_type, \n"
                            + "wp_code, wu_code, dev_code, sub_code, pos_code, \n"
                            + "send_status, send_date, send_data, send_re_time, exec_status, queue_status, is_del \n"
                            + "from wms_swh_queue \n"
                            + "where lpn = :lpn \n"
                            + "and swh_op_type = 2 and send_status = 1 and exec_status = 1 and queue_status = 2 and is_del = 'n' \n"
                            + "and created_date between :before_date and :after_date";
                    drSwhQueue = masterDaoHelper.selectOne(sql, params);
                }

                // dto:RuiweiSingleInfoReqApiDto，物料状态变更：超时变更后（5）
                if ("/material_in_timeout".equals(apiUrl)) {
                    // The timeout path and the illegal pick and put-in paths only parse the
                    // payload and run no queue lookup.
                    RuiweiSingleInfoReqApiDto reqApiDto = params.getObject("request_data", RuiweiSingleInfoReqApiDto.class);
                    commonReqApiDto = reqApiDto;
                }

                // dto:RuiweiSingleInfoReqApiDto，物料状态变更：非法拣料（6）
                if ("/material_illegal_pick_postback".equals(apiUrl)) {
                    RuiweiSingleInfoReqApiDto reqApiDto = params.getObject("request_data", RuiweiSingleInfoReqApiDto.class);
                    commonReqApiDto = reqApiDto;
                }

                // dto:RuiweiSingleInfoReqApiDto，物料状态变更：非法入料（7）
                if ("/material_illegal_in_postback".equals(apiUrl)) {
                    RuiweiSingleInfoReqApiDto reqApiDto = params.getObject("request_data", RuiweiSingleInfoReqApiDto.class);
                    commonReqApiDto = reqApiDto;
                }

                if (drSwhQueue == null) {
                    throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
                }
            }

            // 保存
            params.setObject("request_data", commonReqApiDto);
            // The save receives both the single row and the group. For brand 4 drSwhQueue is still
            // the empty initial row, and for brand 5 the group is empty.
            DataRow saveResult = bsLinkCommonInterface.saveForInductShelfCallback(params, drSwhQueue, swhQueueGroup);
            if (saveResult.exists(UPDATE_SWH_QUEUE_ROW)) {
                DataRow updateSwhQueueRow = saveResult.getObject(UPDATE_SWH_QUEUE_ROW, DataRow.class);
                updateSwhQueue.addAll(updateSwhQueueRow);
                // 1、获取执行状态为=2（处理失败），回写给来源方--诺官货架感应式货架走逻辑
                if (updateSwhQueue.existsAndNotEmpty("ims_status") && updateSwhQueue.exists("ims_re_msg")) {
                    int imsStatus = updateSwhQueue.getInt("ims_status"); // 1=处理成功，2=处理失败
                    if (2 == imsStatus) {
                        if (4 == swhDmdBrand) {
                            nocRespApiDto.setStatus(false);
                            nocRespApiDto.setMessage(updateSwhQueue.getString("ims_re_msg"));
                        }
                        if (5 == swhDmdBrand) {
                            rwRespApiDto.setStatus(1);
                            rwRespApiDto.setMsg(updateSwhQueue.getString("ims_re_msg"));
                        }
                    }
                }
            }

            if (saveResult.exists(UPDATE_SWH_QUEUE_GROUP)) {
                // On success, the group to update comes only from the save result; when the key is
                // absent, finally falls back to the single-row update.
                updateSwhQueueGroup = saveResult.getObject(UPDATE_SWH_QUEUE_GROUP, DataTable.class);
            }
        } catch (Exception e) {
            logger.error("感应式货架回调处理异常：", e);

            // 2、执行状态=6（执行失败），错误信息会通知用户--诺官货架感应式货架走逻辑
            String strackMsg = CoreUtils.throwableToStrackMsg(e);
            // The message defaults to the raw trace. When a brand-5 row was matched, it is
            // reformatted with bs.msg.2058 and the queue id, and logged under that row's device
            // code.
            String errorMsg = strackMsg;
            if (drSwhQueue != null && drSwhQueue.existsAndNotEmpty("swh_queue_inc")) {
                errorMsg = messageHelper.getAsFormat("bs.msg.2058", drSwhQueue.getLong("swh_queue_inc"), strackMsg);
                wcsInductShelfLogService.writeLog(drSwhQueue.getString("swh_dev_code"), errorMsg);
                // Copies the listed columns of the matched row into updateSwhQueue, so finally can
                // write the failure state to that row.
                BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, new String[] { "swh_queue_inc", "exec_status", "ims_status", "ims_re_msg", "ims_time", "queue_status" });
            }
            // updateSwhQueueGroup is filled by the save only when it succeeds. So when brand 4
            // fails, the group rows are logged here and added so finally marks them failed.
            if (swhQueueGroup.isNotEmpty()) {
                wcsInductShelfLogService.writeLog(swhQueueGroup.get(0).getString("swh_dev_code"), errorMsg);
                for (DataRowImpl swhQueueRow : swhQueueGroup.getRows()) {
                    DataRowImpl failSwhQueueRow = new DataRowImpl();
                    BsUtils.setOldColumnCodeAndValueFromRowOrOld(failSwhQueueRow, swhQueueRow, new String[] { "swh_queue_inc", "exec_status", "ims_status", "ims_re_msg", "ims_time", "queue_status" });
                    updateSwhQueueGroup.add(failSwhQueueRow);
                }
            }

            // The trace is cut to the size given by ColumnDescDef.STR_MAX before it is stored and
            // returned; a trace one character longer than that size loses its last character.
            if (strackMsg.length() > ColumnDescDef.STR_MAX.getSize()) {
                imsReMsg = strackMsg.substring(0, ColumnDescDef.STR_MAX.getSize());
            } else {
                imsReMsg = strackMsg;
            }

            if (4 == swhDmdBrand) {
                nocRespApiDto.setStatus(false);
                nocRespApiDto.setMessage(imsReMsg);
                commonRespApiDto = nocRespApiDto;
            }

            if (5 == swhDmdBrand) {
                rwRespApiDto.setStatus(1);
                rwRespApiDto.setMsg(imsReMsg);
                commonRespApiDto = rwRespApiDto;
            }

            // These failure values are set last, so they replace any ims_status or ims_re_msg
            // merged from a save result before the exception.
            updateSwhQueue.setObject("ims_status", 2); // 1=处理成功，2=处理失败
            updateSwhQueue.setObject("queue_status", 6); // 2=待处理，3=处理中，5=挂起，6=失败，90=空
            updateSwhQueue.setString("ims_re_msg", imsReMsg);
        } finally {
            // Runs on success and on failure; the request and response are serialised after the
            // response DTO has its final status and message.
            updateSwhQueue.setObject("swh_data", CoreUtils.objectToJson(commonReqApiDto));
            updateSwhQueue.setObject("exec_re_data", CoreUtils.objectToJson(commonRespApiDto));
            // A non-empty group takes precedence: updateSwhQueue is not written by itself but is
            // added to each group row instead.
            if (updateSwhQueueGroup.isNotEmpty()) {
                for (DataRowImpl updateSwhQueueRow : updateSwhQueueGroup.getRows()) {
                    // Each row gets the shared dates, statuses and JSON, is updated, and then has
                    // its colour record deleted by old_swh_queue_inc, one row at a time.
                    updateSwhQueueRow.addAll(updateSwhQueue);
                    masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueueRow);

                    DataRow delParams = DataRowImpl.create().setObject("swh_queue_inc", updateSwhQueueRow.getObject("old_swh_queue_inc"));
                    bsLinkCommonInterface.deleteShelfColourUsedRecordForMp(delParams);
                }
            } else if (updateSwhQueue.existsAndNotEmpty("old_swh_queue_inc")) {
                masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);

                DataRow delParams = DataRowImpl.create().setObject("swh_queue_inc", updateSwhQueue.getObject("old_swh_queue_inc"));
                bsLinkCommonInterface.deleteShelfColourUsedRecordForMp(delParams);
            }
        }

        // The response is returned even after a caught failure; only exceptions from the parameter
        // check or from finally escape the method.
        result.setObject("response_data", commonRespApiDto);
        return result;
    }
}
