/*
 * Serves the wms_swh_queue table as a master data model with two extra POST endpoints. The
 * constructor fixes the base query: queue rows with names joined in from the material, store,
 * device, work-unit, work-place, organisation and user tables. Rows are kept only when the joined
 * bs_swh_dev row is missing or its swhdev_loc_stat is 0. forceDelete walks a batch of queue rows
 * one at a time, either releasing the LPN through WmsSmartstoreUnLockCommonService or
 * soft-deleting the queue row, and then reports counts. getSwhQueueData returns one checked queue
 * row.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartstoreUnLockCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsSwhQueue")
public class WmsSwhQueueModel extends MasterDataModel {

    public WmsSwhQueueModel() {
        setModelCode("wms_swh_queue");
        // The left joins keep queue rows whose codes match nothing, but the final where clause
        // also drops any row whose bs_swh_dev match has a swhdev_loc_stat other than 0.
        setBaseSelectSql("select wms_swh_queue.global_id, wms_swh_queue.swh_queue_inc, wms_swh_queue.swh_lotno, \n"
                + "wms_swh_queue.swh_dev_code, bs_swh_dev.swh_dev_name, wms_swh_queue.swh_dmd_type, bs_swh_dev.swhdev_loc_stat,\n"
                + "wms_swh_queue.swh_devlayer_no, wms_swh_queue.swh_loc_no, wms_swh_queue.swh_area, wms_swh_queue.swh_loc_layer, \n"
                + "wms_swh_queue.store_code, bs_store.store_name,\n"
                + "wms_swh_queue.storeloc_code, wms_swh_queue.ref_code, wms_swh_queue.swhsrc_type,\n"
                + "wms_swh_queue.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc, wms_swh_queue.main_code, \n"
                + "wms_swh_queue.lpn_id, wms_swh_queue.lpn, wms_swh_queue.swh_op_type, \n"
                + "wms_swh_queue.send_status, wms_swh_queue.send_date, wms_swh_queue.send_re_time, wms_swh_queue.exec_status, wms_swh_queue.exec_date,\n"
                + "wms_swh_queue.ims_type, wms_swh_queue.ims_re_msg,wms_swh_queue.ims_status, wms_swh_queue.ims_date, wms_swh_queue.ims_time, \n"
                + "wms_swh_queue.is_del, wms_swh_queue.del_reason, wms_swh_queue.queue_status, wms_swh_queue.wp_code, bs_wp.wp_name, \n"
                + "wms_swh_queue.dev_code, bs_dev.dev_name, wms_swh_queue.sub_code, wms_swh_queue.pos_code,\n"
                + "wms_swh_queue.wu_code, bs_wu.wu_name, wms_swh_queue.ext_lpn, wms_swh_queue.mo_grp, wms_swh_queue.mn_inc,\n"
                + "wms_swh_queue.remark, \n"
                + "wms_swh_queue.org_code, ims_org.org_name,\n"
                + "wms_swh_queue.created_by, vi_created_name.created_name, wms_swh_queue.created_date, \n"
                + "wms_swh_queue.updated_by, vi_updated_name.updated_name, wms_swh_queue.updated_date \n"
                + "from wms_swh_queue\n"
                + "left join bs_wu on bs_wu.org_code  = wms_swh_queue.org_code and wms_swh_queue.wu_code = bs_wu.wu_code \n"
                + "left join bs_dev on bs_dev.org_code = wms_swh_queue.org_code and wms_swh_queue.dev_code = bs_dev.dev_code \n"
                + "left join bs_wp on bs_wp.org_code = wms_swh_queue.org_code and wms_swh_queue.wp_code = bs_wp.wp_code \n"
                + "left join bs_mtrl on bs_mtrl.org_code = wms_swh_queue.org_code and bs_mtrl.mtrl_code = wms_swh_queue.mtrl_code \n"
                + "left join bs_swh_dev on bs_swh_dev.swh_dev_code = wms_swh_queue.swh_dev_code and bs_swh_dev.org_code = wms_swh_queue.org_code \n"
                + "left join bs_store on bs_store.org_code = wms_swh_queue.org_code and  bs_store.store_code = wms_swh_queue.store_code \n"
                + "left join ims_org on wms_swh_queue.org_code = ims_org.org_code\n"
                + "left join vi_created_name on wms_swh_queue.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on wms_swh_queue.updated_by=vi_updated_name.user_code \n"
                + "where 1=1  and (bs_swh_dev.swhdev_loc_stat is null or bs_swh_dev.swhdev_loc_stat=0) \n");
    }

    @Autowired
    private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;

    /**
     * Deletes each queue row in the posted table independently, so one failing row never stops the
     * rest; the response carries a summary message plus total, success and error counts.
     */
    @ResponseBody
    @RequestMapping(value = "/forceDelete", method = RequestMethod.POST)
    public DataRow forceDelete(@RequestBody final DataTable dsSwhQueue) {
        DataRow result = DataRowImpl.create();
        // An empty batch is rejected before any work, so the counts below are never computed for
        // zero rows.
        if (dsSwhQueue.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        // Collects the messages of at most the first three failures, separated by newlines.
        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;
        for (DataRowImpl swhQueueParams : dsSwhQueue.getRows()) {
            try {
                // Read before the checks so that the already-deleted message can name the queue
                // key.
                long swhQueueInc = swhQueueParams.getLong("swh_queue_inc");

                // Reloads the stored queue row, so the status checks below use database values
                // rather than whatever the client posted.
                DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", swhQueueParams, 1L);
                // A row already marked is_del = "y" fails with its own message instead of being
                // deleted again.
                if ("y".equals(drSwhQueue.getString("is_del"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1009", swhQueueInc));
                }
                // ims_status is checked against 0 and queue_status against 0, 1 and 2; any
                // exception from these checks is caught below and counted as a row error.
                checkHelper.checkStat(drSwhQueue, "swh_queue_inc", "ims_status", 0);
                checkHelper.checkStat(drSwhQueue, "swh_queue_inc", "queue_status", 0, 1, 2);

                // Looks up stock for the queue row's own values, not the posted ones; a null
                // result means no stock row, which takes the plain soft-delete branch.
                DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", drSwhQueue, 0L);
                // The release request is a one-row ds_lpn table that merges queue fields, stock
                // fields and the client's del_reason, with aorg_code taken from the queue row's
                // org_code.
                if (drLpnStock != null) {
                    // The LPN still has stock: release it through the smart store service
                    DataRow innerLpnParams = DataRowImpl.create()
                            .addAll(drSwhQueue, "swh_queue_inc", "is_del", "queue_status")
                            .addAll(drLpnStock, "lpn_id", "lpn", "mtrl_code", "lpn_lock_type", "ref_lock_code")
                            .setObject("del_reason", swhQueueParams.getObject("del_reason"));
                    DataTable dsLpn = new DataTable();
                    dsLpn.add((DataRowImpl) innerLpnParams);

                    DataRow saveParams = new DataRowImpl();
                    saveParams.setString("aorg_code", drSwhQueue.getString("org_code"));
                    saveParams.setObject("ds_lpn", dsLpn);
                    wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(saveParams);
                } else {
                    // The old_ values carry the row as it was read, next to the new is_del = "y"
                    // and the client's del_reason, for the table update to work with.
                    DataRow updateSwhQueue = DataRowImpl.create()
                            .setObject("old_swh_queue_inc", drSwhQueue.getObject("swh_queue_inc"))
                            .setObject("old_is_del", drSwhQueue.getObject("is_del"))
                            .setObject("old_del_reason", drSwhQueue.getObject("del_reason"))
                            .setObject("is_del", "y")
                            .setObject("del_reason", swhQueueParams.getObject("del_reason"));

                    masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);
                }
            } catch (Exception ex) {
                // Catching Exception rather than only BusinessException means system errors from
                // the service or DAO are also counted per row rather than aborting the request.
                logger.error(ex.getMessage(), ex);
                errorCount += 1;
                // Only messages are capped; errorCount keeps counting. With five failures, all
                // five are counted but only three messages are appended.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        // Example: 5 rows with 2 failures gives total 5, success 3, errors 2, and the error
        // template followed by both failure messages; with no failures the plain template is used
        // and no messages follow.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dsSwhQueue.size(),
                    dsSwhQueue.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dsSwhQueue.size(),
                    dsSwhQueue.size() - errorCount, errorCount) + "\n" + sBuilder;
        }
        result.setString("result_message", message);
        result.setLong("total_count", dsSwhQueue.size());
        result.setLong("total_success_count", dsSwhQueue.size() - errorCount);
        result.setLong("total_error_count", errorCount);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/getSwhQueueData", method = RequestMethod.POST)
    public DataRow getSwhQueueData(@RequestBody final Params params) {

        // The key is validated with checkParams first, so a request without swh_queue_inc fails
        // before any lookup.
        checkHelper.checkParams(params, "swh_queue_inc", 3L);

        // Returns the row that checkData yields for the key, read through the checking helper
        // rather than the base select.
        DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1L);
        return drSwhQueue;
    }

}
