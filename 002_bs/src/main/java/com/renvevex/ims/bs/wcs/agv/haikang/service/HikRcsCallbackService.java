/*
 * Handles AGV callbacks inside one master transaction. agvCallback loads the task's detail rows by
 * task code, rejects tasks in a blocked status, picks the reported point and branches on the
 * method string. Start and outbin move the task to status 2 through updateTaskStatusTransporting,
 * and outbin also unbinds the LPN. End marks detail rows arrived through
 * updateTaskStatusTransportArrived, binds the LPN to the point and records the outcome on the AGV
 * task queue row through updateAgvTaskQueue. Cancel and apply update their own tables, and every
 * branch forwards the merged params to saveForAgvCallback.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.service;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsAgvLpnPointBindService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCallbackReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HikRcsCallbackService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Autowired
    private BsAgvCommonService bsAgvCommonService;

    @Autowired
    private BsAgvLpnPointBindService bsAgvLpnPointBindService;

    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    @MasterTransactional
    public DataRow agvCallback(DataRow params, HikCallbackReqApiDto reqApiDto) {
        // The three keys must be present before anything is read; the method string chosen here
        // drives the switch below.
        checkHelper.checkParams(params, new String[]{"rcs_task_code", "method", "agv_log_code"}, 3L);
        String agvLogCode = params.getString("agv_log_code");
        String rcsTaskCode = params.getString("rcs_task_code");
        String method = params.getString("method");

        //校验WCS任务状态
        DataTable dsRcsTaskDt = this.bsAgvCommonService.getTaskDtByRcsTaskCode(params);
        DataRow rcsTaskHd = dsRcsTaskDt.get(0);
        // Merging the header columns into params makes values such as agv_queue_inc and the
        // request DTO available to getAgvTaskQueue and saveForAgvCallback, which both receive
        // params.
        params.addAll(rcsTaskHd);
        params.setObject("callback_req_dto", reqApiDto);
        int[] statNotValues = new int[]{4, 6, 7};
        // A task whose rcs_task_status is 4, 6 or 7 is rejected here, before any branch changes
        // data.
        this.checkHelper.checkStatNot(rcsTaskHd, "rcs_task_code", "rcs_task_status", statNotValues);
        //组织代码
        String orgCode = rcsTaskHd.getString("org_code");
        int agvType = rcsTaskHd.getInt("agv_type");
        String mainLpn = rcsTaskHd.getString("main_lpn");
        String lpnMdCode = rcsTaskHd.getString("lpn_md_code");
        String bofPointCode = rcsTaskHd.getString("bof_point_code");
        //当前AGV所在(作业)点位
        String currentPointCode = reqApiDto.getCurrentPositionCode();
        // For agv_type 2 or 3 the storage bin code replaces the position code. For example, a type
        // 2 AGV reporting position X and bin B is treated as being at B.
        if (2 == agvType || 3 == agvType){
            currentPointCode = reqApiDto.getStgBinCode();
        }

        // Holds only identifying fields. result_status and result_msg are added only when the end
        // branch's forward fails.
        DataRow result = new DataRowImpl();
        result.setString("org_code", orgCode);
        result.setString("rcs_task_code", rcsTaskCode);
        result.setInt("agv_type", rcsTaskHd.getInt("agv_type"));
        result.setString("main_lpn", rcsTaskHd.getString("main_lpn"));

        DataRow updateRcsTask = new DataRowImpl();
        updateRcsTask.setObject("old_rcs_task_code", rcsTaskCode);
        updateRcsTask.setObject("old_rcs_task_status", rcsTaskHd.getObject("rcs_task_status"));

        switch (method) {
            case "start":
                //-- 1、起始动作
                if (StringUtils.isNotEmpty(currentPointCode)) {
                    //更新任务状态为"搬运中"
                    updateTaskStatusTransporting(dsRcsTaskDt, currentPointCode);
                }

                this.bsLinkCommonInterface.saveForAgvCallback(params);
                break;
            case "outbin":
                //-- 2、离开库位
                if (!StringUtils.equals(bofPointCode, currentPointCode) && StringUtils.isNotEmpty(currentPointCode)) {
                    //更新任务状态为"搬运中"
                    updateTaskStatusTransporting(dsRcsTaskDt, currentPointCode);
                    //Lpn和点位解绑
                    DataRow saveParams = new DataRowImpl();
                    // The unbind is keyed by the LPN alone, so it is not tied to this task.
                    saveParams.setString("pack_lpn", mainLpn);
                    this.bsAgvLpnPointBindService.saveUnbind(saveParams);
                }

                this.bsLinkCommonInterface.saveForAgvCallback(params);
                break;
            case "end":
                //-- 3、到达动作
                if (StringUtils.isNotEmpty(currentPointCode)) {
                    //更新任务状态为"搬运到达、搬运完成"
                    updateTaskStatusTransportArrived(dsRcsTaskDt, currentPointCode);

                    //LPN和点位建立绑定关系
                    DataRow drLpnPointBind = new DataRowImpl();
                    drLpnPointBind.setString("lpn", mainLpn);
                    // A null result means no binding exists for this LPN, which chooses between
                    // inserting a new binding and moving the existing one.
                    drLpnPointBind = this.checkHelper.checkData("bs_agv_lpn_point", drLpnPointBind, 0L);
                    if (drLpnPointBind == null) {
                        DataRow saveParams = new DataRowImpl();
                        saveParams.setString("org_code", orgCode);
                        saveParams.setString("pack_lpn", mainLpn);
                        saveParams.setString("lpn_md_code", lpnMdCode);

                        saveParams.setString("agv_point_code", currentPointCode);
                        saveParams.setString("rcs_task_code", rcsTaskCode);
                        //新建绑定
                        this.bsAgvLpnPointBindService.saveBind(saveParams);
                    } else {
                        // The old_ keys carry the values currently read from the row and the plain
                        // keys the new ones, the same split every updateTable call in this class
                        // uses.
                        DataRow updateLpnPointBind = new DataRowImpl();
                        updateLpnPointBind.setObject("old_lpn", mainLpn);
                        updateLpnPointBind.setObject("old_agv_point_code", drLpnPointBind.getObject("agv_point_code"));
                        updateLpnPointBind.setObject("old_rcs_task_code", drLpnPointBind.getObject("rcs_task_code"));
                        updateLpnPointBind.setObject("old_bind_way", drLpnPointBind.getObject("bind_way"));

                        // The existing binding is moved to the arrival point and this task,
                        // whatever point or task it held before.
                        updateLpnPointBind.setObject("agv_point_code", currentPointCode);
                        updateLpnPointBind.setObject("rcs_task_code", rcsTaskCode);
                        updateLpnPointBind.setObject("bind_way", 2);

                        this.masterDaoHelper.updateTable("bs_agv_lpn_point", updateLpnPointBind);
                    }
                }

                //处理AGV任务队列状态
                boolean hasQueue = false;
                DataRow drAgvQueueTask = new DataRowImpl();
                DataRow updateQueueParams = new DataRowImpl();
                // These are the success defaults. The catch block overwrites ims_status and
                // queue_status and adds a message when the forward fails.
                updateQueueParams.setObject("ims_status", 1);
                updateQueueParams.setObject("queue_status", 3);
                // The start time in milliseconds lets updateAgvTaskQueue compute how long the
                // processing took.
                updateQueueParams.setObject("ims_start_time", System.currentTimeMillis());

                // The queue row is only looked up, and later updated, when the header carries a
                // non-empty, non-zero agv_queue_inc.
                if (rcsTaskHd.existsAndNotEmpty("agv_queue_inc") && rcsTaskHd.getLong("agv_queue_inc") != 0L) {
                    drAgvQueueTask = this.bsAgvCommonService.getAgvTaskQueue(params);
                    hasQueue = true;
                    params.setObject("bs_agv_task_queue", drAgvQueueTask);
                }

                // Only in this branch is a forward failure caught, so the exception does not leave
                // the method. The status and binding changes made above are kept, and the caller
                // learns of the failure through result_status 2 and result_msg.
                try {
                    this.bsLinkCommonInterface.saveForAgvCallback(params);
                } catch (Exception e) {
                    logger.info("海康RCS回调接口日志编码：{}，RCS任务编码：{}，IMS业务处理异常:", agvLogCode, rcsTaskCode, e);

                    updateQueueParams.setObject("ims_status", 2);
                    updateQueueParams.setObject("ims_re_msg", e.getMessage());
                    updateQueueParams.setObject("queue_status", 7);

                    result.setInt("result_status", 2);
                    result.setString("result_msg", e.getMessage());
                } finally {
                    //更新AGV任务执行规则队列上的队列表
                    if (hasQueue) {
                        // Runs after both success and failure, so the queue row always receives
                        // either the success or the failure values once a queue row was found.
                        this.updateAgvTaskQueue(updateQueueParams, drAgvQueueTask);
                    }
                }

                break;
            case "cancel":
                //-- 4、取消任务
                DataRow saveParams = new DataRowImpl();
                // The cancel is keyed by the task code alone and is done before the callback is
                // forwarded.
                saveParams.setString("rcs_task_code", rcsTaskCode);
                this.bsAgvCommonService.updateRcsTaskCancel(saveParams);
                this.bsLinkCommonInterface.saveForAgvCallback(params);
                break;
            case "apply":
                //-- 5、通行申请
                params.setString("sub_task_code", reqApiDto.getSubTaskNum());
                params.setString("ctu_action_type", reqApiDto.getAction());
                this.checkHelper.checkParams(params, new String[]{"sub_task_code", "ctu_action_type"}, 3L);
                String subTaskCode = params.getString("sub_task_code");
                // The action must be a decimal integer string, otherwise parseInt throws
                // NumberFormatException.
                int ctuActionType = Integer.parseInt(params.getString("ctu_action_type"));
                DataRow existCtuApply = new DataRowImpl();
                existCtuApply.setString("rcs_task_code", rcsTaskCode);
                existCtuApply.setString("sub_task_code", subTaskCode);
                // A pass request is stored once per task code and sub-task code pair. A repeated
                // apply for the same pair inserts nothing but is still forwarded.
                existCtuApply = this.checkHelper.checkData("bs_agv_ctu_apply", existCtuApply, 0L);
                //若无该记录则新增
                if (existCtuApply == null){
                    DataRow bsAgvCtuApply = new DataRowImpl();
                    bsAgvCtuApply.setString("rcs_task_code", rcsTaskCode);
                    bsAgvCtuApply.setString("sub_task_code", subTaskCode);
                    bsAgvCtuApply.setString("org_code", orgCode);
                    bsAgvCtuApply.setString("lpn", mainLpn);
                    bsAgvCtuApply.setString("lpn_md_code", lpnMdCode);
                    bsAgvCtuApply.setInt("ctu_action_type", ctuActionType);
                    // A new request always starts with is_allow set to "n".
                    bsAgvCtuApply.setString("is_allow", "n");

                    this.masterDaoHelper.insertTable("bs_agv_ctu_apply", bsAgvCtuApply);
                }

                this.bsLinkCommonInterface.saveForAgvCallback(params);
                break;
            default:
                // An unknown method changes no data here and is only forwarded.
                this.bsLinkCommonInterface.saveForAgvCallback(params);
                break;
        }

        // The method returns this row even when the end branch's forward failed, so callers must
        // check result_status.
        return result;
    }

    /**
     * Moves a task to status 2. The point must be the start point or the site point of some detail
     * row, otherwise BusinessException bs.msg.1101 is raised with the point and task code. The
     * header changes only from status 1 or 3, and the detail rows change in one of two ways. With
     * a single detail row, that row is set to 2 whatever the point. With several rows, the rows
     * matching the point are set to 2, but only when the first match has status 1. For example,
     * with start point P0 and sites P1 and P2, a report at P0 updates the header but no detail
     * row.
     */
    private void updateTaskStatusTransporting(DataTable dsRcsTaskDt, String currentPointCode) {
        DataRow rcsTaskHd = dsRcsTaskDt.get(0);
        String rcsTaskCode = rcsTaskHd.getString("rcs_task_code");

        String bofPointCode = rcsTaskHd.getString("bof_point_code");
        int rcsTaskStatus = rcsTaskHd.getInt("rcs_task_status");
        //是执行节点?
        List<DataRowImpl> sitePointList = dsRcsTaskDt.stream()
                .filter(dataRow -> currentPointCode.equals(dataRow.getString("site_point_code")))
                .collect(Collectors.toList());
        if (!bofPointCode.equals(currentPointCode) && CollectionUtils.isEmpty(sitePointList)) {
            String message = this.messageHelper.getAsFormat("bs.msg.1101", new Object[]{currentPointCode, rcsTaskCode});
            throw new BusinessException(message);
        }
        //-- 开始作业
        if (1 == rcsTaskStatus || 3 == rcsTaskStatus) {
            DataRow updateRcsTask = new DataRowImpl();
            updateRcsTask.setObject("old_rcs_task_code", rcsTaskCode);
            updateRcsTask.setObject("old_rcs_task_status", rcsTaskStatus);
            updateRcsTask.setObject("old_task_bof_time", rcsTaskHd.getObject("task_bof_time"));

            updateRcsTask.setObject("rcs_task_status", 2);
            updateRcsTask.setObject("task_bof_time", this.masterDaoHelper.getServerDateTime());
            this.masterDaoHelper.updateTable("bs_agv_rcs_task", updateRcsTask);
        }
        //-- 开始搬运
        if (dsRcsTaskDt.size() == 1) {
            DataRow sitePointData = dsRcsTaskDt.get(0);
            DataRow updateRcsTaskDt = new DataRowImpl();
            updateRcsTaskDt.setObject("old_rcs_task_code", rcsTaskCode);
            updateRcsTaskDt.setObject("old_seq", sitePointData.getObject("seq"));
            updateRcsTaskDt.setObject("old_sub_task_status", sitePointData.getObject("sub_task_status"));

            updateRcsTaskDt.setObject("sub_task_status", 2);

            this.masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);
        } else if (sitePointList.size() > 0) {
            int subTaskStatus = sitePointList.get(0).getInt("sub_task_status");
            //搬运状态是"等待开始作业"?
            if (1 == subTaskStatus) {
                sitePointList.forEach(drSitePoint -> {
                    DataRow updateRcsTaskDt = new DataRowImpl();
                    updateRcsTaskDt.setObject("old_rcs_task_code", rcsTaskCode);
                    updateRcsTaskDt.setObject("old_seq", drSitePoint.getObject("seq"));
                    updateRcsTaskDt.setObject("old_sub_task_status", drSitePoint.getObject("sub_task_status"));

                    updateRcsTaskDt.setObject("sub_task_status", 2);

                    this.masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);
                });
            }
        }
    }

    /**
     * Marks every detail row whose site point equals the reported point as status 3 with the
     * server time as arrival time, and throws bs.msg.1101 when no row matches. The start point
     * alone is not accepted here. When the header is not yet status 3, it is set to 3. The detail
     * rows are then read back from the table after the updates above, and the end time and cost
     * are set only if every row is now 3.
     */
    private void updateTaskStatusTransportArrived(DataTable dsRcsTaskDt, String currentPointCode) {
        DataRow rcsTaskHd = dsRcsTaskDt.get(0);
        String rcsTaskCode = rcsTaskHd.getString("rcs_task_code");

        int rcsTaskStatus = rcsTaskHd.getInt("rcs_task_status");

        List<DataRowImpl> sitePointList = dsRcsTaskDt.stream()
                .filter(dataRow -> currentPointCode.equals(dataRow.getString("site_point_code")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sitePointList)) {
            String message = this.messageHelper.getAsFormat("bs.msg.1101", new Object[]{currentPointCode, rcsTaskCode});
            throw new BusinessException(message);
        }

        sitePointList.forEach(sitePointData -> {
            DataRow updateRcsTaskDt = new DataRowImpl();
            updateRcsTaskDt.setObject("old_rcs_task_code", rcsTaskCode);
            updateRcsTaskDt.setObject("old_seq", sitePointData.getObject("seq"));
            updateRcsTaskDt.setObject("old_sub_task_status", sitePointData.getObject("sub_task_status"));
            updateRcsTaskDt.setObject("old_site_arrive_time", sitePointData.getObject("site_arrive_time"));

            updateRcsTaskDt.setObject("sub_task_status", 3);
            updateRcsTaskDt.setObject("site_arrive_time", this.masterDaoHelper.getServerDateTime());
            this.masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);
        });

        // A header already at 3 is left as it is, so later arrivals never reset its end time or
        // cost.
        if (3 != rcsTaskStatus) {
            DataRow updateRcsTask = new DataRowImpl();
            updateRcsTask.setObject("old_rcs_task_code", rcsTaskCode);
            updateRcsTask.setObject("old_rcs_task_status", rcsTaskHd.getObject("rcs_task_status"));
            updateRcsTask.setObject("rcs_task_status", 3);

            String queryTaskDt = "select sub_task_status from bs_agv_rcs_task_dt where rcs_task_code = :rcs_task_code";
            DataRow queryParams = new DataRowImpl();
            queryParams.setString("rcs_task_code", rcsTaskCode);
            DataTable dsTaskDt = this.masterDaoHelper.select(queryTaskDt, queryParams);
            boolean isEnd = dsTaskDt.stream().allMatch(dataRow -> (3 == dataRow.getInt("sub_task_status")));
            if (isEnd) {
                updateRcsTask.setObject("old_task_eof_time", rcsTaskHd.getObject("task_eof_time"));
                updateRcsTask.setObject("task_eof_time", this.masterDaoHelper.getServerDateTime());

                updateRcsTask.setObject("old_task_time_cost", rcsTaskHd.getObject("task_time_cost"));
                // The cost is the end time minus the start time in milliseconds, divided by 1000.
                // For example, a start at 10:00:00 and an end at 10:02:30 give 150000 ms, which is
                // stored as 150.
                long taskTimeCost = updateRcsTask.getDate("task_eof_time").getTime() - rcsTaskHd.getDate("task_bof_time").getTime();
                updateRcsTask.setObject("task_time_cost", NumberUtils.divide(BigDecimal.valueOf(taskTimeCost), BigDecimal.valueOf(1000L)));
            }

            this.masterDaoHelper.updateTable("bs_agv_rcs_task", updateRcsTask);
        }
    }

    /**
     * 更新AGV任务执行规则队列
     *
     * @param updateParams    待更新的队列字段值
     * @param oldAgvQueueTask 原队列记录
     */
    private void updateAgvTaskQueue(DataRow updateParams, DataRow oldAgvQueueTask) {
        // The old_ keys are filled from the queue row as loaded earlier in agvCallback, and the
        // new values come from updateParams.
        DataRow updateTaskQueueData = new DataRowImpl();
        updateTaskQueueData.setObject("old_agv_queue_inc", oldAgvQueueTask.getObject("agv_queue_inc"));
        updateTaskQueueData.setObject("old_ims_status", oldAgvQueueTask.getObject("ims_status"));
        updateTaskQueueData.setObject("old_ims_re_msg", oldAgvQueueTask.getObject("ims_re_msg"));
        updateTaskQueueData.setObject("old_ims_date", oldAgvQueueTask.getObject("ims_date"));
        updateTaskQueueData.setObject("old_ims_time", oldAgvQueueTask.getObject("ims_time"));
        updateTaskQueueData.setObject("old_is_del", oldAgvQueueTask.getObject("is_del"));
        updateTaskQueueData.setObject("old_queue_status", oldAgvQueueTask.getObject("queue_status"));
        // ims_date and ims_time are overwritten just below, so of the listed fields only
        // ims_status, ims_re_msg and queue_status take effect from updateParams.
        BsUtils.copyNotBlankValue(updateParams, updateTaskQueueData, new String[]{"ims_status", "ims_re_msg", "ims_date", "ims_time", "queue_status"});
        updateTaskQueueData.setObject("exec_date", this.masterDaoHelper.getServerDateTime());
        updateTaskQueueData.setObject("ims_date", this.masterDaoHelper.getServerDateTime(true));
        // Elapsed processing time in seconds since agvCallback recorded ims_start_time. It covers
        // the queue lookup and the forward, so a start of 1000000 ms and a current time of 1002500
        // ms give 2500 divided by 1000.
        BigDecimal imsTime = NumberUtils.divide(BigDecimal.valueOf(System.currentTimeMillis() - updateParams.getLong("ims_start_time")), BigDecimal.valueOf(1000L));
        updateTaskQueueData.setObject("ims_time", imsTime);
        this.masterDaoHelper.updateTable("bs_agv_task_queue", updateTaskQueueData);
    }
}
