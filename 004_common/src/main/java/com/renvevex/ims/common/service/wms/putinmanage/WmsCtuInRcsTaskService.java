/*
 * Records a container (LPN) inbound CTU move and later settles its location. saveCtuInRcsTask
 * writes an AGV queue row and, unless the move starts at a dock roller, an RCS task with one
 * detail step. It also reserves the destination location in bs_agv_storeloc_prelock and writes an
 * IMS log. saveCtuStorelocBind reads that reservation back by org and LPN, so it must follow a
 * saveCtuInRcsTask for the same LPN. It can re-home stock under the container, records the
 * container's location in bs_agv_lpn_storeloc and then deletes the reservation.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;

public class WmsCtuInRcsTaskService extends BaseService {

    /**
     * Handles stock rows that have no location yet when saveCtuStorelocBind binds them.
     */
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    /**
     * Handles stock rows that already carry a location when saveCtuStorelocBind moves them.
     */
    @Autowired
    private WmsStorelocChangeService wmsStorelocChangeService;

    @MasterTransactional
    public void saveCtuInRcsTask(DataRow params) {

        checkHelper.checkParams(params, new String[]{"org_code", "rcs_task_code", "rcs_type", "agv_type", "agv_md_code", "scene_code",
                "pack_lpn", "lpn_md_code", "bof_point_code", "pickdesk_code", "eof_point_code", "store_code", "storeloc_code", "swh_dev_code"}, 3L);

        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        String lpnMdCode = params.getString("lpn_md_code");
        String rcsTaskCode = params.getString("rcs_task_code");
        String agvMdCode = params.getString("agv_md_code");
        String sceneCode = params.getString("scene_code");
        int rcsType = params.getInt("rcs_type");
        int agvType = params.getInt("agv_type");
        // When opt_src_type is absent or empty it defaults to 3, the same value
        // saveCtuStorelocBind checks before it binds stock.
        int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 3;
        int imsType = params.existsAndNotEmpty("ims_type") ? params.getInt("ims_type") : 1;
        String bofPointCode = params.getString("bof_point_code");
        String bofPickdeskCode = params.getString("pickdesk_code");
        String eofPointCode = params.getString("eof_point_code");
        String eofStoreCode = params.getString("store_code");
        String eofStorelocCode = params.getString("storeloc_code");
        String eofSwhDevCode = params.getString("swh_dev_code");
        // Only the exact lowercase "y" selects the dock-roller path; "Y", "yes" or an absent key
        // all take the normal path.
        boolean isDockRoller = params.existsAndNotEmpty("is_dock_roller") && "y".equals(params.getString("is_dock_roller"));

        // AGV-任务排队 -- 增加
        long agvQueueInc = masterDaoHelper.getSequenceValue("agv_queue_inc");
        DataRow addAgvTaskQueueData = new DataRowImpl();
        addAgvTaskQueueData.setLong("agv_queue_inc", agvQueueInc);
        addAgvTaskQueueData.setString("org_code", orgCode);
        addAgvTaskQueueData.setString("rcs_task_code", rcsTaskCode);
        addAgvTaskQueueData.setInt("rcs_type", rcsType);
        addAgvTaskQueueData.setInt("agv_type", agvType);
        addAgvTaskQueueData.setString("agv_md_code", agvMdCode);
        addAgvTaskQueueData.setString("scene_code", sceneCode);
        addAgvTaskQueueData.setInt("opt_src_type", optSrcType);
        addAgvTaskQueueData.setString("lpn", packLpn);
        addAgvTaskQueueData.setString("lpn_md_code", lpnMdCode);
        addAgvTaskQueueData.setString("bof_point_code", bofPointCode);
        addAgvTaskQueueData.setString("bof_pickdesk_code", bofPickdeskCode);
        addAgvTaskQueueData.setString("eof_point_code", eofPointCode);
        addAgvTaskQueueData.setString("eof_store_code", eofStoreCode);
        addAgvTaskQueueData.setString("eof_storeloc_code", eofStorelocCode);
        addAgvTaskQueueData.setString("eof_swh_dev_code", eofSwhDevCode);
        // The roadway code is optional. When it is absent, the column is left unset, not written
        // as empty.
        if (params.existsAndNotEmpty("swh_roadway_code")) {
            addAgvTaskQueueData.setString("eof_swh_roadway_code", params.getString("swh_roadway_code"));
        }
        // swhsrc_type is written only together with ref_code and falls back to 0. Without
        // ref_code, neither column is set even if swhsrc_type was passed.
        if (params.existsAndNotEmpty("ref_code")) {
            addAgvTaskQueueData.setObject("ref_code", params.getObject("ref_code"));
            addAgvTaskQueueData.setObject("swhsrc_type", params.existsAndNotEmpty("swhsrc_type") ? params.getObject("swhsrc_type") : 0);
        }
        // A dock-roller task is queued unsent (send_status 0, queue_status 0, no send_date) and
        // gets no RCS task below. Any other task is stamped as sent now, with queue_status 2.
        if (isDockRoller) {
            addAgvTaskQueueData.setInt("send_status", 0);
            addAgvTaskQueueData.setInt("queue_status", 0);
        } else {
            addAgvTaskQueueData.setInt("send_status", 1);
            addAgvTaskQueueData.setDate("send_date", masterDaoHelper.getServerDateTime());
            addAgvTaskQueueData.setInt("queue_status", 2);
        }
        addAgvTaskQueueData.setInt("ims_type", imsType);
        addAgvTaskQueueData.setInt("ims_status", 0);
        addAgvTaskQueueData.setNumeric("ims_time", BigDecimal.ZERO);
        addAgvTaskQueueData.setString("is_del", "n");
        masterDaoHelper.insertTable("bs_agv_task_queue", addAgvTaskQueueData);

        // Only non-dock-roller tasks get the RCS header and detail rows, so for dock-roller tasks
        // the queue row is the only task record this method writes.
        if (!isDockRoller) {
            // AGV-RCS任务 -- 增加
            DataRow addRcsTaskData = new DataRowImpl();
            addRcsTaskData.setString("rcs_task_code", rcsTaskCode);
            addRcsTaskData.setString("org_code", orgCode);
            addRcsTaskData.setInt("rcs_type", rcsType);
            addRcsTaskData.setInt("agv_type", agvType);
            addRcsTaskData.setString("agv_md_code", agvMdCode);
            addRcsTaskData.setString("scene_code", sceneCode);
            // Transport mode 1 and status 1 are fixed here, and the cost starts at zero.
            addRcsTaskData.setInt("transport_mode", 1);
            addRcsTaskData.setInt("opt_src_type", optSrcType);
            addRcsTaskData.setInt("rcs_task_status", 1);
            addRcsTaskData.setString("bof_point_code", bofPointCode);
            addRcsTaskData.setString("main_lpn", packLpn);
            addRcsTaskData.setString("lpn_md_code", lpnMdCode);
            addRcsTaskData.setDate("task_bof_time", masterDaoHelper.getServerDateTime());
            addRcsTaskData.setNumeric("task_time_cost", BigDecimal.ZERO);
            addRcsTaskData.setLong("agv_queue_inc", agvQueueInc);
            addRcsTaskData.setString("bof_pickdesk_code", bofPickdeskCode);
            masterDaoHelper.insertTable("bs_agv_rcs_task", addRcsTaskData);

            // AGV-RCS任务明细 -- 增加
            DataRow addRcsTaskDtData = new DataRowImpl();
            addRcsTaskDtData.setString("rcs_task_code", rcsTaskCode);
            // The task always has exactly one step (seq 1), whose site is the destination point,
            // store and location, not the start point.
            addRcsTaskDtData.setLong("seq", 1L);
            addRcsTaskDtData.setString("site_point_code", eofPointCode);
            addRcsTaskDtData.setInt("sub_task_status", 1);
            addRcsTaskDtData.setString("site_lpn", packLpn);
            addRcsTaskDtData.setString("site_store_code", eofStoreCode);
            addRcsTaskDtData.setString("site_storeloc_code", eofStorelocCode);
            addRcsTaskDtData.setString("site_swh_dev_code", eofSwhDevCode);
            if (params.existsAndNotEmpty("swh_roadway_code")) {
                addRcsTaskDtData.setString("site_swh_roadway_code", params.getString("swh_roadway_code"));
            }
            masterDaoHelper.insertTable("bs_agv_rcs_task_dt", addRcsTaskDtData);
        }

        // AGV-库位预占 -- 增加/修改
        DataRow existStorelocPrelockData = new DataRowImpl();
        existStorelocPrelockData.setString("lpn", packLpn);
        // checkData gives back the stored row or null; a null leads to an insert.
        existStorelocPrelockData = checkHelper.checkData("bs_agv_storeloc_prelock", existStorelocPrelockData, 0L);
        if (existStorelocPrelockData == null) {
            DataRow addStorelocPrelockData = new DataRowImpl();
            addStorelocPrelockData.setString("lpn", packLpn);
            addStorelocPrelockData.setString("lpn_md_code", lpnMdCode);
            addStorelocPrelockData.setString("org_code", orgCode);
            addStorelocPrelockData.setString("store_code", eofStoreCode);
            addStorelocPrelockData.setString("storeloc_code", eofStorelocCode);
            addStorelocPrelockData.setString("rcs_task_code", rcsTaskCode);
            masterDaoHelper.insertTable("bs_agv_storeloc_prelock", addStorelocPrelockData);
        } else {
            DataRow updateStorelocPrelockData = new DataRowImpl();
            // The old_ values carry the row's current LPN, org, store, location and task, and the
            // plain keys carry the new values. The LPN itself is not changed.
            updateStorelocPrelockData.setObject("old_lpn", packLpn);
            updateStorelocPrelockData.setObject("old_org_code", existStorelocPrelockData.getObject("org_code"));
            updateStorelocPrelockData.setObject("old_store_code", existStorelocPrelockData.getObject("store_code"));
            updateStorelocPrelockData.setObject("old_storeloc_code", existStorelocPrelockData.getObject("storeloc_code"));
            updateStorelocPrelockData.setObject("old_rcs_task_code", existStorelocPrelockData.getObject("rcs_task_code"));
            updateStorelocPrelockData.setObject("org_code", orgCode);
            updateStorelocPrelockData.setObject("store_code", eofStoreCode);
            updateStorelocPrelockData.setObject("storeloc_code", eofStorelocCode);
            updateStorelocPrelockData.setObject("rcs_task_code", rcsTaskCode);
            masterDaoHelper.updateTable("bs_agv_storeloc_prelock", updateStorelocPrelockData);
        }

        DataRow imsLogData = new DataRowImpl();
        imsLogData.setString("log_type", "a");
        // The whole queue row, including the defaults filled in above, is logged, with the
        // container LPN as the document code.
        imsLogData.setObject("log_data", addAgvTaskQueueData);
        imsLogData.setString("doc_code", CoreUtils.getColumnValue(addAgvTaskQueueData, new String[]{"lpn"}));
        masterDaoHelper.insertImsLog(imsLogData);
    }

    /**
     * REQUIRES_NEW gives this method its own transaction, so its writes commit or roll back apart
     * from any transaction the caller has open.
     */
    @MasterTransactional(propagation = Propagation.REQUIRES_NEW)
    public void saveCtuStorelocBind(DataRow params) {

        checkHelper.checkParams(params, new String[]{"org_code", "main_lpn"}, 3L);

        String orgCode = params.getString("org_code");
        String mainLpn = params.getString("main_lpn");

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("main_lpn", mainLpn);

        String queryStorelocPrelock = "select lpn, store_code, storeloc_code from bs_agv_storeloc_prelock where org_code = :org_code and lpn = :main_lpn ";
        // The reservation lookup matches both org and LPN. Unlike the LPN-only check at save time,
        // a reservation under another org is not found here.
        DataRow drStorelocPrelock = masterDaoHelper.selectOne(queryStorelocPrelock, queryParams);
        // With no reservation there is no destination to bind to, so the call stops with message
        // wms.msg.1093, formatted with the LPN.
        if (drStorelocPrelock == null) {
            String message = messageHelper.getAsFormat("wms.msg.1093", new Object[]{mainLpn});
            throw new BusinessException(message);
        }

        // The reserved store and location are written into the caller's params, replacing any
        // values passed in, and are then read back as the destination.
        params.setString("store_code", drStorelocPrelock.getString("store_code"));
        params.setString("storeloc_code", drStorelocPrelock.getString("storeloc_code"));

        String storeCode = params.getString("store_code");
        String storelocCode = params.getString("storeloc_code");

        // Stock is bound only when opt_src_type is present and equals 3. Unlike saveCtuInRcsTask,
        // a missing value here means no binding.
        boolean isOptSrcStorelocBind = params.existsAndNotEmpty("opt_src_type") && 3 == params.getInt("opt_src_type");
        if (isOptSrcStorelocBind) {

            String queryLpnTree = "select a.lpn, a.node_path from bs_lpn_tree a where a.org_code = :org_code and lpn = :main_lpn ";
            DataRow dsLpnTree = masterDaoHelper.selectOne(queryLpnTree, queryParams);
            // The trailing % turns the container's node path into a prefix match. For example,
            // path "P1/C2" becomes "P1/C2%", which matches the container's own node and every node
            // under it.
            String nodePathLike = dsLpnTree.getString("node_path") + "%";
            queryParams.setString("node_path_like", nodePathLike);

            // The query picks stock whose ext_lpn is one of those tree nodes, limited to loc_stat
            // 1 and a positive quantity, so empty or other-state rows are left where they are.
            String queryLpnStock = "select a.org_code, a.lpn_id, a.lpn, a.lpn_qty, a.mtrl_code, a.store_code, a.storeloc_code, \n" +
                    " a.loc_stat, a.qlty_stat, a.is_rc, a.lpn_lock_type, a.ext_lpn " +
                    " from bs_lpn_stock a \n" +
                    " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n" +
                    " and x.org_code = :org_code and x.node_path like :node_path_like) \n" +
                    " and a.loc_stat =1 and a.lpn_qty > 0 \n";
            DataTable dsPackLpnStock = masterDaoHelper.select(queryLpnStock, queryParams);

            // The same destination row (org, store, location) is passed to every per-row call in
            // the loop.
            DataRow saveParams = new DataRowImpl();
            saveParams.setString("org_code", orgCode);
            saveParams.setString("store_code", storeCode);
            saveParams.setString("storeloc_code", storelocCode);

            dsPackLpnStock.forEach((drBsLpnStock) -> {
                // Stock may only be moved between locations of the reserved store. The first row
                // in another store throws, which ends the loop and fails this transaction.
                if (!storeCode.equals(drBsLpnStock.getString("store_code"))) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(drBsLpnStock, "lpn", "store_code"));
                }

                // A row that already has a location is changed to the new one; a row without a
                // location is bound to it for the first time.
                if (drBsLpnStock.existsAndNotEmpty("storeloc_code")) {
                    wmsStorelocChangeService.saveChangeByLpnOne(saveParams, drBsLpnStock);
                } else {
                    wmsStorelocBindService.saveBindByLpnOne(saveParams, drBsLpnStock);
                }
            });
        }

        // AGV-托盘库位 -- 插入/修改
        DataRow existAgvLpnStoreloc = new DataRowImpl();
        existAgvLpnStoreloc.setString("lpn", mainLpn);
        existAgvLpnStoreloc = checkHelper.checkData("bs_agv_lpn_storeloc", existAgvLpnStoreloc, 0L);
        if (existAgvLpnStoreloc == null) {
            DataRow newAgvLpnStoreloc = new DataRowImpl();
            newAgvLpnStoreloc.setString("lpn", mainLpn);
            newAgvLpnStoreloc.setString("org_code", orgCode);
            newAgvLpnStoreloc.setString("store_code", storeCode);
            newAgvLpnStoreloc.setString("storeloc_code", storelocCode);
            // lpn_md_code is not among the checked params, so it is written only as given by the
            // caller and may be empty.
            newAgvLpnStoreloc.setString("lpn_md_code", params.getString("lpn_md_code"));
            masterDaoHelper.insertTable("bs_agv_lpn_storeloc", newAgvLpnStoreloc);
        } else {
            DataRow updateLpnStoreloc = new DataRowImpl();
            updateLpnStoreloc.setObject("old_lpn", mainLpn);
            updateLpnStoreloc.setObject("old_store_code", existAgvLpnStoreloc.getObject("store_code"));
            updateLpnStoreloc.setObject("old_storeloc_code", existAgvLpnStoreloc.getObject("storeloc_code"));
            updateLpnStoreloc.setObject("store_code", storeCode);
            updateLpnStoreloc.setObject("storeloc_code", storelocCode);
            masterDaoHelper.updateTable("bs_agv_lpn_storeloc", updateLpnStoreloc);
        }

        // AGV-库位预占 -- 删除
        DataRow existAgvStorelocPrelock = new DataRowImpl();
        existAgvStorelocPrelock.setString("lpn", mainLpn);
        existAgvStorelocPrelock = checkHelper.checkData("bs_agv_storeloc_prelock", existAgvStorelocPrelock, 0L);
        if (existAgvStorelocPrelock != null) {
            DataRow deleteStorelocPrelock = new DataRowImpl();
            deleteStorelocPrelock.setObject("old_lpn", mainLpn);
            masterDaoHelper.deleteTable("bs_agv_storeloc_prelock", deleteStorelocPrelock);
        }
    }

}
