/*
 * Wraps calls to the AGV scheduling system (RCS): each public method validates or reshapes a
 * DataRow and passes it to RcsPostImplService, and the AndSave variants then record the outcome
 * locally through BsAgvCommonService or BsAgvLpnPointBindService. Task creation is layered. The
 * CTU in and out methods set scene_code and delegate to the point-to-point methods. Those wrap the
 * end point in a one-row site point table and call createRcsTask or createRcsTaskAndSave, where
 * the table is flattened into a list of site point codes. Callers' DataRows are changed along the
 * way, for example lpn_md_code, scene_code, eof_point_data_row, main_lpn and rcs_task_code.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.wcs.agv.service.RcsPostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends BaseService, which supplies the checkHelper, messageHelper and masterDaoHelper used
 * below without local declaration.
 */
public class BsAgvService extends BaseService {
    /** RCS API Service */
    @Autowired
    private RcsPostImplService rcsPostImplService;
    /** RCS通用Service */
    @Autowired
    private BsAgvCommonService bsAgvCommonService;
    /** RCS包装托标签绑定 Service */
    @Autowired
    private BsAgvLpnPointBindService bsAgvLpnPointBindService;

    /**
     * 包装托标签绑定
     * 
     * @param params drLpnMap.m.mapLpnUuid[],drLpnMap.m.mapPointCode[],drLpnMap.m.lpnMdCode
     * @return
     */
    public DataRow bindRcsPackLpnPoint(DataRow params) {
        // The bind check returns the pack LPN row. Its lpn_md_code overwrites any value the caller
        // passed, so the RCS call uses the code the check resolved.
        DataRow drPackLpn = bsAgvLpnPointBindService.checkPackLpnForBind(params);
        params.setString("lpn_md_code", drPackLpn.getString("lpn_md_code"));
        return rcsPostImplService.bindRcsPackLpnPoint(params);
    }

    /**
     * 包装托标签绑定(含本地站点绑定)
     * 
     * @param params drLpnMap.m.mapLpnUuid[],drLpnMap.m.mapPointCode[],drLpnMap.m.lpnMdCode
     * @return
     */
    public DataRow bindRcsPackLpnPointAndSave(DataRow params) {
        // The local bind record is written only after the RCS call has returned. The API result is
        // passed back unchanged, whatever it contains.
        DataRow apiResult = bindRcsPackLpnPoint(params);
        // 不论成功失败都可保存本地数据
        bsAgvLpnPointBindService.saveBind(params);

        return apiResult;
    }

    /**
     * 包装托标签解绑
     * 
     * @param params drLpnMap.m.mapLpnUuid[]
     * @return
     */
    public DataRow unbindRcsPackLpnPoint(DataRow params) {
        // The return value of the unbind check is ignored; it is called only for its checks, which
        // come before anything is sent to RCS.
        bsAgvLpnPointBindService.checkPackLpnForUnbind(params);
        return rcsPostImplService.unbindRcsPackLpnPoint(params);
    }

    /**
     * 包装托标签解绑(含本地站点绑定)
     * 
     * @param params drLpnMap.m.mapLpnUuid[]
     * @return
     */
    public DataRow unbindRcsPackLpnPointAndSave(DataRow params) {
        // Same order as the bind variant: the RCS unbind comes first, then saveUnbind with the
        // same params.
        DataRow apiResult = unbindRcsPackLpnPoint(params);
        // 不论成功失败都可保存本地数据
        bsAgvLpnPointBindService.saveUnbind(params);

        return apiResult;
    }

    /**
     * 创建指定位置的AGV任务
     * 
     * @param params org_code,scene_code,bof_point_code,site_point_data_table[{site_point_code}]
     * @return
     */
    public DataRow createRcsTask(DataRow params) {
        // The four keys are checked before the table is read. Each row of site_point_data_table is
        // then checked for site_point_code in turn.
        checkHelper.checkParams(params, new String[] { "org_code", "scene_code", "bof_point_code", "site_point_data_table" },
                3L);
        // 获取路径点信息
        DataTable sitePointDataTable = params.getObject("site_point_data_table", DataTable.class);
        // Flattens the table into codes in row order, e.g. rows {A} and {B} become [A, B]. The
        // list is stored as site_point_list on params before the RCS call.
        List<String> sitePointList = new ArrayList<>();
        sitePointDataTable.forEach(sitePointData -> {
            checkHelper.checkParams(sitePointData, new String[] { "site_point_code" }, 3L);
            sitePointList.add(sitePointData.getString("site_point_code"));
        });
        params.setObject("site_point_list", sitePointList);

        return rcsPostImplService.createRcsTask(params);
    }

    /**
     * 创建指定位置的AGV任务(含本地保存)
     * 
     * @param params org_code,scene_code,bof_point_code,site_point_data_table[{site_point_code,site_pickdesk_code}]
     * @return
     */
    public DataRow createRcsTaskAndSave(DataRow params) {
        // main_lpn and rcs_task_code are copied from the RCS result onto params. saveRcsTask
        // therefore stores the values RCS returned, overriding any the caller set.
        DataRow apiResult = createRcsTask(params);
        // 不论成功失败都可保存本地数据
        params.setString("main_lpn", apiResult.getString("main_lpn"));
        params.setString("rcs_task_code", apiResult.getString("rcs_task_code"));
        bsAgvCommonService.saveRcsTask(params);

        return apiResult;
    }

    /**
     * 创建满打满取类型任务
     * 
     * @param params org_code,scene_code,rcs_task_code,bof_point_code,eof_point_code,lpn_md_code
     * @return
     */
    public DataRow createPointToPointRcsTask(DataRow params) {
        // Start and end point must differ. For example, bof_point_code P1 with eof_point_code P1
        // is rejected with message bs.msg.0800 before any RCS call.
        checkHelper.checkParams(params, new String[] { "org_code", "scene_code", "bof_point_code", "eof_point_code" }, 3L);

        DataRowImpl eofPointData = new DataRowImpl();
        String eofPointCode = params.getString("eof_point_code");
        if (params.getString("bof_point_code").equals(eofPointCode)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800",
                    new Object[] { messageHelper.getColumn("eof_point_code"), eofPointCode, messageHelper.getColumn("bof_point_code"), eofPointCode }));
        } else {
            eofPointData.setString("site_point_code", eofPointCode);
        }

        DataTable sitePointDataTable = new DataTable();
        sitePointDataTable.add(eofPointData);

        // A fresh row receives all caller entries plus the one-row table. Because of this,
        // site_point_data_table and the site_point_list added by createRcsTask land on the copy,
        // not on the caller's row.
        DataRow innerParams = new DataRowImpl();
        innerParams.addAll(params);
        innerParams.setObject("site_point_data_table", sitePointDataTable);

        return createRcsTask(innerParams);
    }

    /**
     * 创建满打满取类型任务(含本地保存)
     * 
     * @param params org_code,scene_code,rcs_task_code,bof_point_code,eof_point_data_row
     * @return
     */
    public DataRow createPointToPointRcsTaskAndSave(DataRow params) {
        // Unlike createPointToPointRcsTask, this path takes a ready-made end-point row, which may
        // carry site_pickdesk_code, and does not compare it with bof_point_code.
        checkHelper.checkParams(params, new String[] { "org_code", "scene_code", "rcs_task_code", "bof_point_code", "eof_point_data_row" }, 3L);

        DataRowImpl eofPointDataRow = params.getObject("eof_point_data_row", DataRowImpl.class);

        DataTable sitePointDataTable = new DataTable();
        sitePointDataTable.add(eofPointDataRow);

        DataRow innerParams = new DataRowImpl();
        innerParams.addAll(params);
        innerParams.setObject("site_point_data_table", sitePointDataTable);

        return createRcsTaskAndSave(innerParams);
    }

    /**
     * 创建入库AGV任务
     * 
     * @param params org_code,rcs_task_code,bof_point_code,eof_point_code,main_lpn,lpn_md_code
     * @return
     */
    public DataRow createCtuInRcsTask(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "rcs_task_code", "bof_point_code", "eof_point_code", "main_lpn", "lpn_md_code" },
                3L);
        // Overwrites any scene_code the caller sent. createPointToPointRcsTask then repeats its
        // own required-field check on the same row.
        params.setString("scene_code", "CTU_IN");
        return createPointToPointRcsTask(params);
    }

    /**
     * 创建出库AGV任务
     * 
     * @param params org_code,bof_point_code,eof_point_code,main_lpn,lpn_md_code
     * @return
     */
    public DataRow createCtuOutRcsTask(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "bof_point_code", "eof_point_code", "main_lpn", "lpn_md_code" }, 3L);
        params.setString("scene_code", "CTU_OUT");
        return createPointToPointRcsTask(params);
    }

    /**
     * 创建出库AGV任务(含本地保存)
     * 
     * @param params org_code,bof_point_code,eof_point_code,main_lpn,lpn_md_code
     * @return
     */
    public DataRow createCtuOutRcsTaskAndSave(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "bof_point_code", "eof_point_code", "main_lpn", "lpn_md_code" }, 3L);
        params.setString("scene_code", "CTU_OUT");

        // The end-point row gets site_point_code from eof_point_code. It gets a pickdesk code only
        // when eof_pickdesk_code is present and non-empty.
        DataRow drEofPoint = DataRowImpl.create().setString("site_point_code", params.getString("eof_point_code"));
        if (params.existsAndNotEmpty("eof_pickdesk_code")) {
            drEofPoint.setString("site_pickdesk_code", params.getString("eof_pickdesk_code"));
        }
        params.setObject("eof_point_data_row", drEofPoint);
        return createPointToPointRcsTaskAndSave(params);
    }

    /**
     * 任务继续
     *
     * @param params drAgvTask.m.rcsTaskCode,point_code,pickdesk_code
     * @return
     */
    public DataRow continueRcsTask(DataRow params) {
        // Passes params straight through; no local record is written for a continue.
        return rcsPostImplService.continueRcsTask(params);
    }

    /**
     * 任务取消
     *
     * @param params org_code,main_lpn,rcs_task_code
     * @return
     */
    public DataRow cancelRcsTaskAndSave(DataRow params) {
        // The local cancel update follows the RCS call and receives the same params.
        DataRow apiResult = rcsPostImplService.cancelRcsTask(params);
        // 无论什么结果,本地都应该取消
        bsAgvCommonService.updateRcsTaskCancel(params);
        return apiResult;
    }

    /**
     * 任务异常拦截
     *
     * @param params org_code,main_lpn,rcs_task_code
     */
    public void abortedRcsTaskAndSave(DataRow params) {
        // An exception from the RCS cancel is not rethrown. The catch puts its message into
        // params.remark before the finally block runs, so updateRcsTaskAborted sees that remark.
        // The method returns normally in both cases.
        try {
            rcsPostImplService.cancelRcsTask(params);
        } catch (Exception e) {
            params.setString("remark", e.getMessage());
            return;
        } finally {
            // 无论什么结果,本地都应该标记为异常中止
            bsAgvCommonService.updateRcsTaskAborted(params);
        }
    }

    /**
     * 创建AGV预调度任务
     *
     * @param params org_code,main_lpn,rcs_task_code,point_code,lpn_md_code,point_mode
     * @return
     */
    public DataRow createRcsPreScheduleTask(DataRow params) {
        return rcsPostImplService.createRcsPreScheduleTask(params);
    }

    /**
     * 入库请求接口(输送线信号->通知AGV)
     * 
     * @param params 入库口联动设置表主键
     * @return
     */
    public DataRow rcsBoxApplyPass(DataRow params) {
        return rcsPostImplService.rcsBoxApplyPass(params);
    }

    /**
     * 根据Ctu出库作业来更新AGV相关队列状态
     * 
     * @param drQueue
     */
    @MasterTransactional
    public void updateAgvQueueStatusByCtuOutJob(final DataRow drQueue) {
        // 修改RcsTask关联的队列号
        DataRow drUpdateRcsTask = DataRowImpl.create().setObject("old_rcs_task_code", drQueue.getObject("rcs_task_code"))
                .setObject("old_agv_queue_inc", 0).setObject("agv_queue_inc", drQueue.getObject("agv_queue_inc"));
        // Keys prefixed old_ carry the current values to match and the others the new values. Here
        // a task row with the queue's rcs_task_code and agv_queue_inc 0 is given the queue's
        // agv_queue_inc.
        masterDaoHelper.updateTable("bs_agv_rcs_task", drUpdateRcsTask);

        // 修改AgvTaskQueue的发送状态、发送时间和队列状态
        DataRow drUpdateAgvTaskQueue = DataRowImpl.create().setObject("old_agv_queue_inc", drQueue.getObject("agv_queue_inc"))
                .setObject("old_send_status", drQueue.getObject("send_status")).setObject("old_send_date", drQueue.getObject("send_date"))
                .setObject("old_queue_status", drQueue.getObject("queue_status")).setObject("send_status", 1)
                .setObject("send_date", masterDaoHelper.getServerDateTime()).setObject("queue_status", 2);
        // The queue row is matched on its inc plus the send status, send date and queue status
        // held in drQueue. It is then set to send_status 1, the server time and queue_status 2, so
        // a row whose status changed after drQueue was read is not matched.
        masterDaoHelper.updateTable("bs_agv_task_queue", drUpdateAgvTaskQueue);
    }
}
