/*
 * Implements the induct-shelf operations for one shelf brand by passing the supported calls to
 * NocInductShelfPostApiService and rejecting the rest with a BusinessException that names the
 * brand and the operation. After a put-in that reports success, the LED address returned by the
 * shelf is treated as swh_loc_no and looked up in bs_storeloc. The matching storage location is
 * written back onto the wms_swh_queue record, and its storeloc_code is added to the API result.
 * The take-out and cancel-take-out actions split the location table by swh_lotno and send one
 * request per lot, collecting failure messages in the caller's StringBuilder.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc.service;

import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.service.BaseInductShelfPostService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class NocInductShelfPostImplService extends BaseInductShelfPostService {
    /**
     * Remote API client for this brand; every supported operation here delegates to it.
     */
    @Autowired
    protected NocInductShelfPostApiService nocInductShelfPostApiService;

    @Override
    protected DataRow userAndShelfBindImpl(DataRow params) {
        // This brand does not support the operation. The message is built from the brand column
        // label, the display name of the caller's swh_dmd_brand value and the operation name, so
        // the caller learns which brand lacks which function.
        String fucName = messageHelper.get("bs.msg.2061");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"),
                columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow putInImpl(DataRow params) {
        // The four keys are checked before the remote call, so a put-in missing one of them never
        // reaches the shelf.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "swh_dev_code", "swh_queue_inc"}, 3);

        DataRow apiResult = nocInductShelfPostApiService.putIn(params);

        // Only result_status 1 leads to the queue update; any other value returns the API result
        // as it came back.
        int resultStatus = apiResult.getInt("result_status");
        // When is_custom_msg is exactly "y", success also needs the boolean status in the API
        // result to be true. Otherwise result_status 1 alone triggers the update.
        boolean isCustomMsg = params.existsAndNotEmpty("is_custom_msg") && "y".equals(params.getString("is_custom_msg"));

        if (1 == resultStatus) {
            if (isCustomMsg) {
                boolean status = apiResult.getObject("status", boolean.class);
                if (status) {
                    updateSwhQueueStoreloc(params, apiResult);
                }
            } else {
                updateSwhQueueStoreloc(params, apiResult);
            }
        }

        return apiResult;
    }

    @Override
    protected DataRow cancelPutInImpl(DataRow params) {
        // Same unsupported-operation rejection as userAndShelfBindImpl, naming this operation.
        String fucName = messageHelper.get("bs.msg.2063");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"),
                columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow takeOutForMpImpl(DataRow params, DataTable dsStoreloc) {
        // The lot group is stored in params under swh_queue_inc_group as well as passed as an
        // argument, so the API service sees it both ways.
        params.setObject("swh_queue_inc_group", dsStoreloc);
        return nocInductShelfPostApiService.takeOut(params, dsStoreloc);
    }

    @Override
    protected DataRow cancelTakeOutForMpImpl(DataRow params, DataTable dsStoreloc) {
        params.setObject("swh_queue_inc_group", dsStoreloc);
        return nocInductShelfPostApiService.cancelTakeOut(params, dsStoreloc);
    }

    @Override
    protected DataRow alarmImpl(DataRow params) {
        return nocInductShelfPostApiService.alarm(params);
    }

    @Override
    protected DataRow cancelAlarmImpl(DataRow params) {
        return nocInductShelfPostApiService.cancelAlarm(params);
    }

    @Override
    protected DataRow enableVoiceImpl(DataRow params) {
        // Same unsupported-operation rejection as userAndShelfBindImpl, naming this operation.
        String fucName = messageHelper.get("bs.msg.2068");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"),
                columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow disableVoiceImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2069");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"),
                columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow queryStorelocStatusImpl(DataRow params) {
        return nocInductShelfPostApiService.qryStorelocStatus(params);
    }

    @Override
    protected DataRow cleanShelfStorelocImpl(DataRow params) {
        return nocInductShelfPostApiService.cleanStorelocHasMtrl(params);
    }

    @Override
    protected DataRow testConnectImpl(DataRow params) {
        // Same unsupported-operation rejection as userAndShelfBindImpl, naming this operation.
        String fucName = messageHelper.get("bs.msg.2072");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"),
                columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    /**
     * Resolves the location reported by the shelf to exactly one bs_storeloc row and moves the
     * queue record onto it. For example, LED address 12 on the caller's device becomes swh_loc_no
     * 12. No row and two rows raise different errors, so only a unique match goes on.
     */
    private void updateSwhQueueStoreloc(DataRow params, DataRow apiResult) {
        //获取返回的儲格序號
        NocCommonRespApiDto respApiDto = apiResult.getObject("response_data", NocCommonRespApiDto.class);
        int swhLocNo = respApiDto.getLedAddress();//返回的是swh_loc_no
        String qryStoreloc = "select store_code, storeloc_code, swh_devlayer_no, swh_loc_no \n" +
                "from bs_storeloc where org_code = :org_code \n" +
                "and store_code = :store_code and swh_dev_code = :swh_dev_code and swh_loc_no = :swh_loc_no";
        // The query binds its named parameters from apiResult, so swh_loc_no is stored there
        // first. org_code, store_code and swh_dev_code are also read from apiResult, not params.
        apiResult.setObject("swh_loc_no", swhLocNo);
        // Fetching at most two rows is enough to tell a unique match from a duplicate.
        DataTable drStorelocTable = masterDaoHelper.selectTop(qryStoreloc, apiResult, 2);
        if (drStorelocTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1571", apiResult.getString("swh_dev_code"), apiResult.getString("swh_loc_no")));
        } else if (drStorelocTable.size() == 2) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1572", apiResult.getString("swh_dev_code"), apiResult.getString("swh_loc_no")));
        }
        DataRow drStoreloc = drStorelocTable.get(0);
        if (drStoreloc != null) {
            apiResult.setString("astoreloc_code", drStoreloc.getString("storeloc_code"));
            // The queue record is found from params. If none is found, only astoreloc_code is
            // added to the result and no update is made.
            DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1);
            if (drSwhQueue != null) {
                //将查到的儲格更新到队列记录上
                DataRow updateSwhQueue = new DataRowImpl();
                // The old_ values are the record's current key and location, and the unprefixed
                // values are the new location from bs_storeloc. updateTable receives both in one
                // row.
                updateSwhQueue.setObject("old_swh_queue_inc", drSwhQueue.getObject("swh_queue_inc"));
                updateSwhQueue.setObject("old_storeloc_code", drSwhQueue.getObject("storeloc_code"));
                updateSwhQueue.setObject("old_swh_devlayer_no", drSwhQueue.getObject("swh_devlayer_no"));
                updateSwhQueue.setObject("old_swh_loc_no", drSwhQueue.getObject("swh_loc_no"));
                updateSwhQueue.setObject("storeloc_code", drStoreloc.getObject("storeloc_code"));
                updateSwhQueue.setObject("swh_devlayer_no", drStoreloc.getObject("swh_devlayer_no"));
                updateSwhQueue.setObject("swh_loc_no", drStoreloc.getObject("swh_loc_no"));
                masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);
            }
        }
    }

    /**
     * Runs the base put-in, then turns a failure into an exception in two steps:
     * WcsUtils.throwWcsException first, then an explicit status of false, reported with the
     * shelf's message.
     */
    @Override
    public DataRow sendShelfPutInAction(DataRow params, DataRow queueParams) {
        DataRow putInResult = putIn(params);
        WcsUtils.throwWcsException(putInResult);
        // A missing or empty status passes; only an explicit false fails.
        if (putInResult.existsAndNotEmpty("status") && !putInResult.getObject("status", Boolean.class)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2302", putInResult.getString("message")));
        }
        return putInResult;
    }

    /**
     * Sends one take-out per swh_lotno group. For example, locations with lots A, A and B give two
     * calls, one with two rows and one with one row. Failures are appended to errorBuilder one per
     * line, and only the last group's result is returned, so callers must read errorBuilder to see
     * every failure.
     */
    @Override
    public DataRow takeOutForMpAction(DataRow apiParams, DataTable dsStoreloc, StringBuilder errorBuilder) {
        DataRow apiResult = new DataRowImpl();

        // Every row must carry swh_lotno before grouping, because Collectors.groupingBy throws on
        // a null key.
        dsStoreloc.forEach(drStoreloc -> checkHelper.checkParams(drStoreloc, "swh_lotno", 3));
        Map<String, List<DataRowImpl>> swhLotGroup = dsStoreloc.stream()
                .collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_lotno")));
        // Groups come from the map that groupingBy builds, whose key order is not guaranteed, so
        // lots may be sent in any order.
        for (String swhLotno : swhLotGroup.keySet()) {
            DataTable swhStorelocGroup = new DataTable();
            swhStorelocGroup.addRows(swhLotGroup.get(swhLotno));
            apiResult = takeOutForMp(apiParams, swhStorelocGroup);
            // A result without result_status is not recorded as a failure.
            if (apiResult.exists("result_status") && 1 != apiResult.getInt("result_status")) {
                errorBuilder.append(apiResult.getString("result_msg")).append("\n");
            }
        }
        // With an empty table no call is made, and an empty DataRowImpl is returned.
        return apiResult;
    }

    /**
     * Mirrors takeOutForMpAction for cancellation: the same per-lot grouping, error collection and
     * last-result return.
     */
    @Override
    public DataRow cancelTakeOutForMpAction(DataRow apiParams, DataTable dsStoreloc, StringBuilder errorBuilder) {
        DataRow apiResult = new DataRowImpl();

        dsStoreloc.forEach(drStoreloc -> checkHelper.checkParams(drStoreloc, "swh_lotno", 3));
        Map<String, List<DataRowImpl>> swhLotGroup = dsStoreloc.stream()
                .collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_lotno")));
        for (String swhLotno : swhLotGroup.keySet()) {
            DataTable swhStorelocGroup = new DataTable();
            swhStorelocGroup.addRows(swhLotGroup.get(swhLotno));
            apiResult = cancelTakeOutForMp(apiParams, swhStorelocGroup);
            if (apiResult.exists("result_status") && 1 != apiResult.getInt("result_status")) {
                errorBuilder.append(apiResult.getString("result_msg")).append("\n");
            }
        }
        return apiResult;
    }
}
