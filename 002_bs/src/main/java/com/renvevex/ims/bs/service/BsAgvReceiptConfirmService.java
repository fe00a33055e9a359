/*
 * Drives the AGV handover confirmation flow for an RCS task. checkMainLpn finds a recent task in
 * status 3 from the scanned main LPN. checkSiteLpn, checkSitePointCode or checkSiteAreaCode then
 * match the scanned site to one of the task's sub-tasks, with receive_site_type 1, 2 or 3
 * recording which scan was used. saveReceiveConfirmData marks the matched sub-tasks as 7, and once
 * every sub-task is 7 it closes the header and removes pack relations. The caller's params DataRow
 * carries state from step to step: rcs_task_code, transport_mode, site codes and confirmation
 * flags written by one call are read by the next.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.wcs.agv.service.RcsPostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 说明：AGV接驳任务确认Service层
 */
public class BsAgvReceiptConfirmService extends BaseService
{

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private RcsPostImplService rcsPostImplService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsAgvCommonService bsAgvCommonService;

    /**
     * Key written to both params and the checkMainLpn result, holding "y" when the main LPN is
     * itself the site_lpn of one of the task's sub-tasks, otherwise "n".
     */
    public static final String IS_EXISTS_LPN = "is_exists_lpn";

    /**
     * Confirmation key for a sub-task already in status 7: checkSubTaskStatus throws
     * ClientConfirmException naming it, and the client resends with this key set to "y" to go past
     * that check.
     */
    public static final String CONFIRM_ALREADY_RECEIVE = "confirm_already_receive";

    /**
     * Confirmation key for a sub-task in status 5, used in the same resend-with-"y" cycle as
     * CONFIRM_ALREADY_RECEIVE but checked on its own.
     */
    public static final String CONFIRM_SUB_TASK_STATUS = "confirm_sub_task_status";

    /**
     * Description: agv检查主Lpn
     *
     * @param params
     * @return DataRow
     */
    public DataRow checkMainLpn(DataRow params)
    {
        //校验参数
        checkHelper.checkParams(params, new String[] { "org_code", "main_lpn" }, 3L);
        // Marks this as an LPN-based scan; saveReceiveConfirmData later branches on
        // receive_site_type.
        params.setInt("receive_site_type", 1);
        String orgCode = params.getString("org_code");
        String mainLpn = params.getString("main_lpn");

        //检查lpn可用性
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("pack_lpn", mainLpn);
        // checkAgvPackLpn is expected to throw when the LPN is unusable; its result row is reused
        // as the return value, so the fields set on it below reach the client.
        DataRow checkResult = bsAgvCommonService.checkAgvPackLpn(checkParams);
        // The LPN model code goes into params so the caller can carry it into later steps.
        params.setString("lpn_md_code",checkResult.getString("lpn_md_code"));

        //获取七天之前的日期
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 7));

        //根据主扫描lpn获取rcs任务数据
        String queryRcsTask = "select a.org_code,a.rcs_task_code, a.rcs_task_status\n"
                + " from bs_agv_rcs_task a\n" + " where a.main_lpn = :main_lpn\n" + " and a.rcs_task_status in (1,2,3) \n"
                + " and a.created_date >=:before_date ";
        // Only tasks in status 1, 2 or 3 whose created_date is on or after before_date are
        // considered, where before_date is seven days back from the server time. selectOne yields
        // null when nothing matches.
        DataRow dsRcsTask = masterDaoHelper.selectOne(queryRcsTask, params);
        if (dsRcsTask == null)
        {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2001", new Object[] { mainLpn }));
        }

        // A task in status 1 or 2 is found but rejected; only status 3 goes on. The message shows
        // the status's display name from columnMapHelper rather than the number.
        if (dsRcsTask.getInt("rcs_task_status") != 3)
        {
            String columnValueName = columnMapHelper.getColumnValueName("rcs_task_status", (dsRcsTask.getInt("rcs_task_status")));
            throw new BusinessException(messageHelper
                    .getAsFormat("bs.msg.2002", new Object[] { mainLpn, dsRcsTask.getString("rcs_task_code"), columnValueName }));
        }
        // The task code is written to both rows: the result for the client and params for the
        // sub-task query that follows.
        checkResult.setString("rcs_task_code", dsRcsTask.getString("rcs_task_code"));
        params.setString("rcs_task_code", dsRcsTask.getString("rcs_task_code"));

        //通过rcs任务单号查询rcs任务子任务
        String queryRcsTaskDt = "select distinct dt.rcs_task_code, dt.site_point_code, dt.site_area_code, dt.site_lpn, "
                + "dt.sub_task_status, hd.transport_mode \n"
                + "from bs_agv_rcs_task_dt dt\n"
                + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n"
                + "where dt.rcs_task_code = :rcs_task_code ";

        // The join repeats the header's transport_mode on every row, and distinct folds identical
        // sub-task rows, so lpn_size_num counts distinct site combinations.
        DataTable queryRcsTaskTab = masterDaoHelper.select(queryRcsTaskDt, params);
        if (queryRcsTaskTab.isEmpty())
        {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2003", new Object[] { dsRcsTask.getString("rcs_task_code") }));
        }
        // Example: a task with sub-tasks at site LPNs A and B gives sizeNum 2, so no site fields
        // are pre-filled. A task with only A gives sizeNum 1 and copies A's LPN, point and area
        // into params.
        int sizeNum = queryRcsTaskTab.getRows().size();
        checkResult.setInt("lpn_size_num", sizeNum);
        params.setInt("lpn_size_num", sizeNum);
        if(sizeNum == 1 ){
            params.setObject("site_lpn",queryRcsTaskTab.get(0).getString("site_lpn"));
            params.setObject("site_point_code",queryRcsTaskTab.get(0).getString("site_point_code"));
            params.setObject("site_area_code",queryRcsTaskTab.get(0).getString("site_area_code"));
        }
        checkResult.setString(IS_EXISTS_LPN, "n");
        params.setString(IS_EXISTS_LPN, "n");
        // Stops at the first sub-task whose site_lpn equals the main LPN. Only then does the
        // result get transport_mode. With rows A and B and main LPN B, is_exists_lpn becomes "y".
        for (DataRowImpl dataRow : queryRcsTaskTab.getRows())
        {
            if (dataRow.getString("site_lpn").equals(mainLpn))
            {
                checkResult.setString(IS_EXISTS_LPN, "y");
                checkResult.setInt("transport_mode",dataRow.getInt("transport_mode"));
                params.setString(IS_EXISTS_LPN, "y");
                break;
            }
        }
        // Unlike the result row, params always gets transport_mode, taken from the first row
        // whether or not a match was found.
        params.setInt("transport_mode",queryRcsTaskTab.get(0).getInt("transport_mode"));
        return checkResult;
    }

    /**
     * Description: 检查站点lpn
     *
     * @param params
     */
    public void checkSiteLpn(DataRow params)
    {
        //校验参数
        checkHelper.checkParams(params, new String[] { "org_code", "main_lpn", "scan_site_lpn", "rcs_task_code" },
                3L);
        // Re-marks the scan type as LPN, because the site may be identified by LPN, point or area,
        // and the last check run decides which.
        params.setInt("receive_site_type", 1);
        String orgCode = params.getString("org_code");
        String taskCode = params.getString("rcs_task_code");
        String mainLpn = params.getString("main_lpn");
        String scanSiteLpn = params.getString("scan_site_lpn");
        String message = "";

        //检查lpn可用性
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("pack_lpn", scanSiteLpn);
        checkParams.setString("is_site_lpn", "y");
        // The is_site_lpn flag tells checkAgvPackLpn this is a site LPN. Only its exceptions
        // matter here; the returned row is ignored.
        bsAgvCommonService.checkAgvPackLpn(checkParams);

        // The main LPN cannot also be scanned as the site LPN; that case is rejected with
        // bs.msg.1259.
        if (scanSiteLpn.equals(mainLpn))
        {
            message = messageHelper.getAsFormat("bs.msg.1259", new Object[] { scanSiteLpn });
            throw new BusinessException(message);
        }

        //查询扫描站点lpn对应的子任务
        String queryRcsTaskDt = "select dt.rcs_task_code,dt.site_point_code, dt.site_area_code, dt.site_lpn, "
                + "dt.sub_task_status, hd.transport_mode, dt.receive_by, dt.receive_time \n" + "from bs_agv_rcs_task_dt dt \n"
                + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n" + "where dt.rcs_task_code = :rcs_task_code \n"
                + "and dt.site_lpn = :scan_site_lpn";
        // Looks up the sub-task of this task whose site_lpn is the scanned LPN; the lookup fails
        // with bs.msg.2004 when there is none.
        DataRow drSiteLpnTaskDt = masterDaoHelper.selectOne(queryRcsTaskDt, params);
        if (drSiteLpnTaskDt == null)
        {
            message = messageHelper.getAsFormat("bs.msg.2004", new Object[] { scanSiteLpn, taskCode });
            throw new BusinessException(message);
        }

        // Status check with type 1 so that messages label the site by its LPN column. This may
        // throw ClientConfirmException for statuses 5 and 7.
        checkSubTaskStatus(params, drSiteLpnTaskDt, 1, scanSiteLpn);

        params.setString("site_point_code",drSiteLpnTaskDt.getString("site_point_code"));
        params.setString("site_area_code",drSiteLpnTaskDt.getString("site_area_code"));
        // Must run after site_point_code is set in params, because the count query filters on it.
        countAlreadyReceiveLpn(params);
    }

    /**
     * Description: 判断同站点已有多少扫描 & 未扫描的lpn
     *
     * @param params
     */
    public void countAlreadyReceiveLpn(DataRow params)
    {

        // Needs rcs_task_code and site_point_code in params; every sub-task of the task at that
        // point is returned, whatever its status.
        String qryRcsTaskDt = "select dt.site_lpn,dt.site_point_code,dt.sub_task_status from bs_agv_rcs_task_dt dt \n"
                + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n"
                + "where dt.rcs_task_code = :rcs_task_code \n"
                + "and dt.site_point_code=:site_point_code";
        DataTable dsRcsTaskDt = masterDaoHelper.select(qryRcsTaskDt, params);

        List<String> alreadyReceiveLpnList = new ArrayList<>();
        List<String> toReceiveLpnList = new ArrayList<>();

        // Example: three rows at point P with statuses 7, 3 and 5 give an already-received list of
        // the first LPN and a to-receive list of the other two. Only status 7 counts as received.
        dsRcsTaskDt.forEach(drRcsTaskDt -> {
            if (7 == drRcsTaskDt.getInt("sub_task_status"))
            {
                alreadyReceiveLpnList.add(drRcsTaskDt.getString("site_lpn"));
            }
            else
            {
                toReceiveLpnList.add(drRcsTaskDt.getString("site_lpn"));
            }
        });

        // Both lists are returned to the caller through params, not through a return value.
        params.setObject("already_receive_lpn_list", alreadyReceiveLpnList);
        params.setObject("to_receive_lpn_list", toReceiveLpnList);
    }

    /**
     * Description: 判断子任务当前状态
     *
     * @param params
     * @param drSiteTaskDt 坐标对应任务子表dataRow对象
     * @param receiveSiteType 1扫描lpn 2扫描坐标 3扫描区域
     * @param siteCode 坐标code
     */
    private void checkSubTaskStatus(DataRow params, DataRow drSiteTaskDt, int receiveSiteType, String siteCode)
    {
        String message = "";
        int subTaskStatus = drSiteTaskDt.getInt("sub_task_status");
        // The display name for the status, used in the rejection and confirmation messages below.
        String subTaskStatusValueName = columnMapHelper.getColumnValueName("sub_task_status", drSiteTaskDt.getInt("sub_task_status"));

        String siteColumnName = "";
        // Picks the column label matching the scan type (1 LPN, 2 point, 3 area). Any other value
        // leaves the label empty.
        if (1 == receiveSiteType)
        {
            siteColumnName = messageHelper.getColumn("site_lpn");
        }

        if (2 == receiveSiteType)
        {
            siteColumnName = messageHelper.getColumn("site_point_code");
        }

        if (3 == receiveSiteType)
        {
            siteColumnName = messageHelper.getColumn("site_area_code");
        }

        //子任务状态为3、5、7 则执行进下一个环节  否则不允许继续操作
        if (!(3 == subTaskStatus || 5 == subTaskStatus
                || 7 == subTaskStatus))
        {
            // Statuses other than 3, 5 and 7 stop the flow here. The message shows the site label,
            // the scanned code and the status name.
            message = messageHelper.getAsFormat("bs.msg.1258", new Object[] { siteColumnName, siteCode, subTaskStatusValueName });
            throw new BusinessException(message);
        }

        //子任务已接驳，需客户端确认
        if (7 == subTaskStatus)
        {
            // Counts as confirmed only when the key is present, non-empty and exactly "y". Any
            // other value, including "Y", throws again.
            boolean isConfirmReceive =
                    params.existsAndNotEmpty(CONFIRM_ALREADY_RECEIVE) && "y".equals(params.getString(CONFIRM_ALREADY_RECEIVE));
            //操作过确认节点，跳过节点
            if (!isConfirmReceive)
            {
                message = messageHelper.getAsFormat("bs.msg.1256", new Object[] { siteColumnName, siteCode,
                        formatHelper.formatDateTime(drSiteTaskDt.getDate("receive_time")), drSiteTaskDt.getString("receive_by") });
                // The message includes the existing receive time and receiver so the operator can
                // decide. The exception carries the key that the client must resend.
                throw new ClientConfirmException(CONFIRM_ALREADY_RECEIVE, message);
            }
        }

        //子任务状态为5 由客户端弹框确认
        if (5 == subTaskStatus)
        {
            // Independent of the status-7 check: a status-5 row needs only
            // confirm_sub_task_status, and a status-7 row only confirm_already_receive.
            boolean isConfirmSubStatus =
                    params.existsAndNotEmpty(CONFIRM_SUB_TASK_STATUS) && "y".equals(params.getString(CONFIRM_SUB_TASK_STATUS));
            //操作过确认节点，跳过节点
            if (!isConfirmSubStatus)
            {
                message = messageHelper.getAsFormat("bs.msg.1257",
                        new Object[] { siteColumnName, siteCode, columnMapHelper.getColumnValueName("sub_task_status", subTaskStatus) });
                throw new ClientConfirmException(CONFIRM_SUB_TASK_STATUS, message);
            }
        }

        // Only reached when the row passed every check, so params ends up holding the matched
        // sub-task's point and area.
        params.setString("site_point_code",drSiteTaskDt.getString("site_point_code"));
        params.setString("site_area_code",drSiteTaskDt.getString("site_area_code"));
    }

    /**
     * Description: 检查站点坐标
     *
     * @param params
     */
    public void checkSitePointCode(DataRow params)
    {
        checkHelper.checkParams(params, new String[] { "org_code", "scan_site_point_code", "rcs_task_code" },
                3L);
        // Type 2 makes saveReceiveConfirmData match sub-tasks by site_point_code.
        params.setInt("receive_site_type", 2);
        String orgCode = params.getString("org_code");
        String pointCode = params.getString("scan_site_point_code");
        String taskCode = params.getString("rcs_task_code");

        DataRow siteParams = DataRowImpl.create();
        siteParams.setString("org_code", orgCode);
        siteParams.setString("agv_point_code", pointCode);
        // The point must pass checkAgvPointCode before the task is searched, so an unknown point
        // fails there rather than with bs.msg.2007.
        bsAgvCommonService.checkAgvPointCode(siteParams);

        String queryRcsTaskDt = "select dt.rcs_task_code, dt.site_point_code, dt.site_area_code, dt.site_lpn, dt.sub_task_status, \n"
                + "dt.receive_by, dt.receive_time, hd.transport_mode \n" + "from bs_agv_rcs_task_dt dt \n"
                + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n"
                + "where dt.rcs_task_code = :rcs_task_code \n" + "and site_point_code = :scan_site_point_code  \n";
        DataRow drSiteTaskDt = masterDaoHelper.selectOne(queryRcsTaskDt, params);

        if (drSiteTaskDt == null)
        {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2007", new Object[] { pointCode, taskCode }));
        }

        // The scanned point code is passed as the site code shown in any rejection or confirmation
        // message.
        checkSubTaskStatus(params, drSiteTaskDt, 2, pointCode);

    }

    /**
     * Description: 检查站点区域
     *
     * @param params
     */
    public void checkSiteAreaCode(DataRow params)
    {
        checkHelper.checkParams(params, new String[] { "org_code", "scan_site_area_code", "rcs_task_code" },
                3L);
        // Type 3 makes saveReceiveConfirmData match sub-tasks by site_area_code.
        params.setInt("receive_site_type", 3);
        String areaCode = params.getString("scan_site_area_code");
        String taskCode = params.getString("rcs_task_code");
        //校验区域数据
        DataRow areaParams = new DataRowImpl();
        areaParams.setString("org_code", params.getString("org_code"));
        areaParams.setString("agv_area_code", areaCode);
        // The area must exist in bs_agv_area for this org_code before the LPN model check runs.
        checkHelper.checkData("bs_agv_area", areaParams, 1L);
        //校验区域lpn型号
        DataRow checkParams = new DataRowImpl();
        // Copies every entry of params, such as lpn_md_code if the caller carried it, so
        // checkAgvAreaLpnMd sees the full scan context plus the area code.
        checkParams.addAll(params);
        checkParams.setString("agv_area_code", areaCode);
        bsAgvCommonService.checkAgvAreaLpnMd(checkParams);

        String queryRcsTaskDt = "select dt.rcs_task_code, dt.site_point_code, dt.site_area_code, dt.site_lpn, dt.sub_task_status, \n"
                + " dt.receive_by, dt.receive_time, hd.transport_mode \n" + "from bs_agv_rcs_task_dt dt\n"
                + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n"
                + "where dt.rcs_task_code = :rcs_task_code \n" + "and site_area_code = :scan_site_area_code  \n";

        // Finds the task's sub-task at the scanned area; failure raises bs.msg.2008.
        DataRow drSiteTaskDt = masterDaoHelper.selectOne(queryRcsTaskDt, params);

        if (drSiteTaskDt == null)
        {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2008", new Object[] { areaCode, taskCode }));
        }

        checkSubTaskStatus(params, drSiteTaskDt, 3, areaCode);

    }

    public void checkNextSiteLpn(DataRow params)
    {
        // next_site_point_code is not among the required keys; it goes straight to
        // checkAgvPointCode as given.
        checkHelper.checkParams(params, new String[] { "org_code", "rcs_task_code" }, 3L);

        String nextSitePointCode = params.getString("next_site_point_code");
        String taskCode = params.getString("rcs_task_code");
        String orgCode = params.getString("org_code");

        DataRow siteParams = DataRowImpl.create();
        siteParams.setString("org_code", orgCode);
        siteParams.setString("agv_point_code", nextSitePointCode);
        bsAgvCommonService.checkAgvPointCode(siteParams);

        // A separate row binds site_point_code, so the caller's params is left unchanged.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("rcs_task_code", taskCode);
        checkParams.setString("site_point_code", nextSitePointCode);

        String queryRcsTaskDt = "select dt.rcs_task_code, dt.site_point_code, dt.site_area_code, dt.site_lpn, dt.sub_task_status, hd.transport_mode \n"
                + "from bs_agv_rcs_task_dt dt\n" + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n"
                + "where dt.rcs_task_code = :rcs_task_code \n" + "and site_point_code = :site_point_code  \n";
        // The row is used only to prove that the next point belongs to this task; its contents are
        // discarded.
        DataRow dsRcsTaskDt = masterDaoHelper.selectOne(queryRcsTaskDt, checkParams);
        if (dsRcsTaskDt == null)
        {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2007", new Object[] { nextSitePointCode, taskCode }));
        }

    }

    /**
     * Description: 接驳任务确认保存
     *
     * @param params
     */
    @MasterTransactional
    public void saveReceiveConfirmData(DataRow params)
    {
        // The caller must supply receive_site_type, normally the value left in params by the last
        // site check.
        checkHelper.checkParams(params, new String[] { "org_code", "rcs_task_code", "main_lpn", "receive_site_type" },
                3L);

        String orgCode = params.getString("org_code");
        String mainLpn = params.getString("main_lpn");

        //获取该rcs任务单数据 校验其状态不为7
        DataRow drRcsTaskHd = checkHelper.checkData("bs_agv_rcs_task", params, 1L);
        checkHelper.checkStatNot(drRcsTaskHd, "rcs_task_code", "rcs_task_status", 7);

        int receiveSiteType = params.getInt("receive_site_type");

        //再次检索该任务所有的站点信息
        StringBuilder query = new StringBuilder();
        // The base query is used twice: filtered to statuses 3, 5 and 7 to choose rows to update,
        // and unfiltered to test whether the task is complete.
        query.append("select dt.rcs_task_code, dt.seq, dt.sub_task_status,\n")
                .append("dt.site_point_code, dt.site_area_code, dt.site_lpn,\n")
                .append("dt.receive_by,dt.receive_time\n")
                .append("from bs_agv_rcs_task_dt dt\n")
                .append("inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n")
                .append("where dt.rcs_task_code = :rcs_task_code \n");

        // Concatenating the StringBuilder uses its toString, so the filter is appended after the
        // where clause.
        String qryReceiveRcsTaskDt = query + " and dt.sub_task_status in (3,5,7)";
        DataTable dsReceiveRcsTaskDt = masterDaoHelper.select(qryReceiveRcsTaskDt, params);

        //扫描了lpn则更新相同lpn的接驳站的rcs任务子表
        if (1 == receiveSiteType)
        {
            checkHelper.checkParams(params, "scan_site_lpn", 3L);
            String scanSiteLpn = params.getString("scan_site_lpn");

            dsReceiveRcsTaskDt.stream().filter(drRcsTaskDt -> scanSiteLpn.equals(drRcsTaskDt.getString("site_lpn")))
                    .forEach(drRcsTaskDt -> {
                        updateRcsTaskDt(params, drRcsTaskDt, scanSiteLpn);
                    });
        }

        // Example: scanning point P, with seq 1 at P in status 3, seq 2 at P in status 5 and seq 3
        // at Q in status 1, updates seq 1 and 2 to 7 and leaves seq 3.
        if (2 == receiveSiteType)
        {
            checkHelper.checkParams(params, "scan_site_point_code", 3L);
            String scanSitePointCode = params.getString("scan_site_point_code");

            dsReceiveRcsTaskDt.stream()
                    .filter(drRcsTaskDt -> scanSitePointCode.equals(drRcsTaskDt.getString("site_point_code")))
                    .forEach(drRcsTaskDt -> {
                        updateRcsTaskDt(params, drRcsTaskDt, scanSitePointCode);
                    });
        }

        // Area scans can cover several sub-tasks sharing one area, and each gets its own update
        // and log entry.
        if (3 == receiveSiteType)
        {
            checkHelper.checkParams(params, "scan_site_area_code", 3L);
            String scanSiteAreaCode = params.getString("scan_site_area_code");

            dsReceiveRcsTaskDt.stream()
                    .filter(drRcsTaskDt -> scanSiteAreaCode.equals(drRcsTaskDt.getString("site_area_code")))
                    .forEach(drRcsTaskDt -> {
                        updateRcsTaskDt(params, drRcsTaskDt, scanSiteAreaCode);
                    });
        }

        //更新完后再次查询全部子任务是否完成
        DataTable dsRcsTaskDt = masterDaoHelper.select(query.toString(), params);
        // Re-queried after the updates so they are visible. In the example above, seq 3 still in
        // status 1 keeps the header open. An empty table makes allMatch true.
        boolean isAllReceive = dsRcsTaskDt.stream()
                .allMatch(drRcsTaskDt -> 7 == drRcsTaskDt.getInt("sub_task_status"));
        if (isAllReceive)
        {
            //创建rcs任务单对象 更新状态为 7
            DataRow updateRcsTask = DataRowImpl.create()
                    .setObject("old_rcs_task_code", drRcsTaskHd.getObject("rcs_task_code"))
                    .setObject("old_rcs_task_status", drRcsTaskHd.getObject("rcs_task_status"))
                    .setObject("rcs_task_status", 7);
            masterDaoHelper.updateTable("bs_agv_rcs_task", updateRcsTask);

            //接驳完成之后则删除关联
            bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, mainLpn);
        }
    }

    /**
     * Description: 更新接驳任务子表状态
     *
     * @param params
     * @param drRcsTaskDt 接驳任务子表dr对象
     * @param siteCode 坐标code
     */
    private void updateRcsTaskDt(DataRow params, DataRow drRcsTaskDt, String siteCode)
    {
        String orgCode = params.getString("org_code");
        String mainLpn = params.getString("main_lpn");

        // The row's current values go under old_ keys; the new values are status 7, the current
        // user's code and the server time.
        DataRow updateRcsTaskDt = DataRowImpl.create()
                .setObject("old_rcs_task_code", drRcsTaskDt.getObject("rcs_task_code"))
                .setObject("old_seq", drRcsTaskDt.getObject("seq"))
                .setObject("old_sub_task_status", drRcsTaskDt.getObject("sub_task_status"))
                .setObject("old_receive_by", drRcsTaskDt.getObject("receive_by"))
                .setObject("old_receive_time", drRcsTaskDt.getObject("receive_time"))
                .setObject("sub_task_status", 7).setObject("receive_by",
                        requestHelper.getUser().getUserCode())
                .setObject("receive_time", masterDaoHelper.getServerDateTime());

        masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);

        //站点lpn不是主lpn时解除其pack关联
        String siteLpn = drRcsTaskDt.getString("site_lpn");

        // The main LPN's pack relation is kept here and removed only when the whole task
        // completes.
        if (!siteLpn.equals(mainLpn))
        {
            //查询树中是否存在该lpn
            DataRow siteLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(siteLpn, orgCode);
            // If the site LPN has no entry in the LPN tree, there is no pack relation to clear, so
            // this step is skipped.
            if (siteLpnTree != null)
            {
                //更新bs_lpn_tree数据 ext_lpn 置空
                DataRow changeTreeParams = DataRowImpl.create().setString("org_code", orgCode).setString("lpn", siteLpn)
                        .setNull("ext_lpn");
                // Clearing ext_lpn detaches the site LPN in the tree before
                // deletePackRelationWhenEmpty is called for it.
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(changeTreeParams);

                //删除 pack
                bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, siteLpn);
            }
        }

        //写入ims_log doc_code 传参
        DataRow imsLog = new DataRowImpl();
        // One log row per updated sub-task. doc_code is the scanned LPN, point or area code, and
        // log_data is the full update row, including its old_ values.
        imsLog.setString("log_type", "m");
        imsLog.setString("doc_code", siteCode);
        imsLog.setObject("log_data", updateRcsTaskDt);
        masterDaoHelper.insertImsLog(imsLog);
    }

    /**
     * Description: 继续rcs任务
     *
     * @param params
     */
    public void continueRcsTask(DataRow params)
    {
        // Delegates with the caller's params unchanged.
        rcsPostImplService.continueRcsTask(params);

    }

    /**
     * True when any sub-task of the task is still in status 1 or 2. The left joins add no filter,
     * so the result depends only on the sub-task table.
     */
    public boolean existsNexSitePoint(DataRow params)
    {
        //校验是否还有状态为1、2的子任务站点
        String queryRcsTaskDt = "select 1 from bs_agv_rcs_task_dt dt \n"
                + "inner join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code\n"
                + "left join bs_agv_point p on p.agv_point_code = dt.site_point_code \n"
                + "left join bs_agv_rcs r on r.agv_rcs_code = p.agv_rcs_code and r.org_code = p.org_code \n"
                + "where dt.rcs_task_code = :rcs_task_code\n" + " and dt.sub_task_status in (1,2) \n";
        return masterDaoHelper.hasData(queryRcsTaskDt, params);

    }

    public void checkLiftCode(DataRow params)
    {
        checkHelper.checkParams(params, new String[] { "org_code" }, 3L);

        // lift_code is optional; it is checked only when the key is present.
        if (params.exists("lift_code"))
        {
            DataRow siteParams = DataRowImpl.create();
            siteParams.setString("org_code", params.getString("org_code"));
            siteParams.setString("lift_code", params.getString("lift_code"));
            bsAgvCommonService.checkLiftCode(siteParams);
        }

    }

    @MasterTransactional
    public void saveLiftCode(DataRow params)
    {
        // next_site_point_code and lift_code must both be present; each sub-task of the task at
        // that point receives the lift code.
        checkHelper
                .checkParams(params, new String[] { "rcs_task_code", "next_site_point_code", "lift_code" }, 3L);
        String liftCode = params.getString("lift_code");

        //更新子任务 升降机字段
        String queryRcsTaskDt = "select rcs_task_code, seq, lift_code \n"
                + "  from bs_agv_rcs_task_dt \n" + "  where rcs_task_code = :rcs_task_code \n"
                + "  and site_point_code = :next_site_point_code";
        // If no sub-task is at that point, the loop does nothing and no error is raised.
        DataTable dsRcsTaskDt = masterDaoHelper.select(queryRcsTaskDt, params);
        dsRcsTaskDt.forEach(drRcsTaskDt -> {
            DataRow updateRcsTaskDt = DataRowImpl.create()
                    .setObject("old_rcs_task_code", drRcsTaskDt.getObject("rcs_task_code"))
                    .setObject("old_seq", drRcsTaskDt.getObject("seq"))
                    .setObject("old_lift_code", drRcsTaskDt.getObject("lift_code"))
                    .setObject("lift_code", liftCode);
            // Each row is updated separately, keyed by rcs_task_code and seq from the old_ values.
            masterDaoHelper.updateTable("bs_agv_rcs_task_dt", updateRcsTaskDt);

            //写入ims_log doc_code 传参
            DataRow imsLog = new DataRowImpl();
            imsLog.setString("log_type", "m");
            // The log uses the lift code as doc_code, so all rows updated in one call share one
            // doc_code.
            imsLog.setString("doc_code", liftCode);
            imsLog.setObject("log_data", updateRcsTaskDt);
            masterDaoHelper.insertImsLog(imsLog);
        });

    }
}
