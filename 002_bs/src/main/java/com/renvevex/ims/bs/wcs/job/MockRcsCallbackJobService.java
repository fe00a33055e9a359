/*
 * Posts simulated robot-control callbacks for recent AGV tasks so that those tasks move forward
 * without real robots. It loads RCS tasks created in the last seven days, each with its AGV
 * model's RCS code. For each task it looks up that RCS's IP and port and sends Hik-style callbacks
 * to the agv/callback/haikang/agvCallback path there. Tasks in status 1 get start and outbin
 * calls, and the outcome is written back into their remark. Tasks whose remark is exactly "mock"
 * and that are in status 2 get apply or end calls, driven by their detail rows, so the remark
 * links one run to the next.
 */
package com.renvevex.ims.bs.wcs.job;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCommonRespApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.Job;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs as a Job, and execute hands all of its work to mockRcsCallBack and returns the row that
 * method builds.
 */
public class MockRcsCallbackJobService extends BaseService implements Job {

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsAgvCommonService bsAgvCommonService;

    @Autowired
    private RestTemplateHelper restTemplateHelper;

    @Override
    public DataRow execute() {
        return mockRcsCallBack();
    }

    private DataRow mockRcsCallBack() {
        // One parameter row serves every query in the loop. before_date stays fixed, while
        // org_code, rcs_task_code and agv_rcs_code are overwritten for each task before they are
        // used.
        DataRow params = new DataRowImpl();

        // 只模拟 7天之内的数据
        Date beforeDate = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 7);
        params.setDate("before_date", beforeDate);

        // The left join keeps tasks that have no matching AGV model, which leaves agv_rcs_code
        // null for them. Because rows are ordered by status and then age, lower-status tasks are
        // handled first.
        String queryRcsTask = "select a.*, b.agv_rcs_code from bs_agv_rcs_task a \n" +
                " left join bs_agv_md b on b.org_code = a.org_code and b.agv_md_code = a.agv_md_code \n" +
                " where 1=1 " +
                " and a.created_date >= :before_date order by a.rcs_task_status, a.created_date";

        DataTable dsRcsTask = masterDaoHelper.select(queryRcsTask, params);
        dsRcsTask.forEach(drRcsTask -> {
            String orgCode = drRcsTask.getString("org_code");
            String rcsTaskCode = drRcsTask.getString("rcs_task_code");
            String sceneCode = drRcsTask.getString("scene_code");
            int rcsType = drRcsTask.getInt("rcs_type");
            // The remark is read as loaded, before any update in this iteration, so a task marked
            // "mock" now only reaches the status-2 branch on a later run.
            boolean isMock = "mock".equals(drRcsTask.getString("remark"));
            int rcsTaskStatus = drRcsTask.getInt("rcs_task_status");
            String bofPointCode = drRcsTask.getString("bof_point_code");
            params.setString("org_code", orgCode);
            params.setString("rcs_task_code", rcsTaskCode);
            params.setString("agv_rcs_code", drRcsTask.getString("agv_rcs_code"));
            DataRow drRcs = checkHelper.checkData("bs_agv_rcs", params, 1);
            String baseUrl = "http://{IP}:{PORT}/".replace("{IP}", drRcs.getString("rcs_ip")).replace("{PORT}", String.valueOf(drRcs.getInt("rcs_port")));

            // The result starts empty. A status-1 task whose rcs_type is not 1 therefore sends
            // nothing, finds no response_data, and gets "mock failed:" plus this row's error_msg.
            DataRow apiResult = new DataRowImpl();
            // A single request object is reused for every call made for this task. Its time,
            // robot, task and container fields carry over, while each call overwrites reqCode,
            // method and positions as needed.
            HikCallbackReqApiDto reqApiDto = new HikCallbackReqApiDto();
            reqApiDto.setReqTime(formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()));
            reqApiDto.setRobotCode("MockRobot");
            reqApiDto.setTaskCode(rcsTaskCode);
            reqApiDto.setCtnrCode(drRcsTask.getString("main_lpn"));
            reqApiDto.setCtnrTyp(drRcsTask.getString("lpn_md_code"));

            String requestUrl = baseUrl + "agv/callback/haikang/agvCallback";

            if (1 == rcsTaskStatus) {
                if (1 == rcsType) {
                    reqApiDto.setReqCode(uuidHelper.next());
                    reqApiDto.setStgBinCode(bofPointCode);
                    reqApiDto.setCurrentPositionCode(bofPointCode);
                    reqApiDto.setMethod("start");
                    apiResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);

                    // outbin is sent only when a container code exists. It keeps the bin and
                    // position from start, and its result replaces apiResult, so the remark
                    // reflects the last call.
                    if (drRcsTask.existsAndNotEmpty("main_lpn")) {
                        reqApiDto.setReqCode(uuidHelper.next());
                        reqApiDto.setMethod("outbin");
                        apiResult = restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);
                    }

                }

                // 回写RCS任务执行结果
                DataRow updateRcsTask = new DataRowImpl();
                // The old_ keys hold the task code and the remark as loaded, next to the new
                // remark value.
                updateRcsTask.setObject("old_rcs_task_code", rcsTaskCode);
                updateRcsTask.setObject("old_remark", drRcsTask.getObject("remark"));
                if (apiResult.existsAndNotEmpty("response_data")) {
                    // A remark of exactly "mock" is what makes the task eligible for the status-2
                    // callbacks on a later run.
                    updateRcsTask.setObject("remark", "mock");
                } else {
                    updateRcsTask.setObject("remark", "mock failed:" + apiResult.getString("error_msg"));
                }
                masterDaoHelper.updateTable("bs_agv_rcs_task", updateRcsTask);
            }

            String queryRcsTaskDt = "select * from bs_agv_rcs_task_dt where rcs_task_code = :rcs_task_code ";
            // Detail rows are matched by the rcs_task_code set in params for this task.
            DataTable dsRcsTaskDt = masterDaoHelper.select(queryRcsTaskDt, params);
            if (isMock && 2 == rcsTaskStatus) {
                // The first detail row's site point becomes the default bin and position for the
                // single-row case.
                DataRow drSitePoint = dsRcsTaskDt.get(0);
                String sitePointCode = drSitePoint.getString("site_point_code");
                reqApiDto.setReqCode(uuidHelper.next());
                reqApiDto.setStgBinCode(sitePointCode);
                reqApiDto.setCurrentPositionCode(sitePointCode);

                //模拟执行RCS任务
                if (dsRcsTaskDt.size() == 1) {
                    if ("CTU_IN".equals(sceneCode) || "CTU_OUT".equals(sceneCode)) {
                        String queryCtuApply = "select * from bs_agv_ctu_apply where rcs_task_code = :rcs_task_code and created_date >= :before_date";
                        // The apply record is looked up within the same seven-day window. If none
                        // exists, apply is posted. Once one exists with is_allow "y", end is
                        // posted. Any other is_allow value sends nothing, and the task waits for a
                        // later run.
                        DataRow drCtuApply = masterDaoHelper.selectOne(queryCtuApply, params);
                        if (drCtuApply == null) {
                            // For example, task R001 gets sub-task number SUB-R001, with action 1
                            // for CTU_IN and 2 for CTU_OUT.
                            reqApiDto.setSubTaskNum("SUB-" + rcsTaskCode);
                            if ("CTU_IN".equals(sceneCode)) {
                                reqApiDto.setAction(String.valueOf(1));
                            } else {
                                reqApiDto.setAction(String.valueOf(2));
                            }
                            reqApiDto.setMethod("apply");
                            restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);
                        } else if ("y".equals(drCtuApply.getString("is_allow"))) {
                            reqApiDto.setMethod("end");
                            restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);
                        }
                    } else {
                        reqApiDto.setMethod("end");
                        restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);
                    }

                } else {
                    // With several detail rows, end is sent once for each distinct site point
                    // among sub-tasks in status 2, each with a fresh reqCode. Duplicate points are
                    // collapsed by distinct.
                    List<String> transportSitePointCodes = dsRcsTaskDt.stream().filter(drRcsTaskDt -> 2 == drRcsTaskDt.getInt("sub_task_status")).map(drRcsTaskDt -> drRcsTaskDt.getString("site_point_code")).distinct().collect(Collectors.toList());
                    if (transportSitePointCodes.size() == 0) {
                        // If no sub-task is in status 2, only the first sub-task in status 1 gets
                        // an end call. If there is none of those either, nothing is sent.
                        Optional<DataRowImpl> rcsTaskDtCreatedOption = dsRcsTaskDt.stream().filter(drRcsTaskDt -> 1 == drRcsTaskDt.getInt("sub_task_status")).findFirst();
                        if (rcsTaskDtCreatedOption.isPresent()) {
                            DataRowImpl rcsTaskDtCreated = rcsTaskDtCreatedOption.get();
                            String createSitePointCode = rcsTaskDtCreated.getString("site_point_code");

                            reqApiDto.setReqCode(uuidHelper.next());
                            reqApiDto.setStgBinCode(createSitePointCode);
                            reqApiDto.setCurrentPositionCode(createSitePointCode);
                            reqApiDto.setMethod("end");

                            restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);
                        }
                    } else {
                        transportSitePointCodes.forEach(transportSitePointCode -> {
                            reqApiDto.setReqCode(uuidHelper.next());
                            reqApiDto.setStgBinCode(transportSitePointCode);
                            reqApiDto.setCurrentPositionCode(transportSitePointCode);
                            reqApiDto.setMethod("end");

                            restTemplateHelper.doJsonPostNotThrowException(requestUrl, reqApiDto, HikCommonRespApiDto.class);
                        });
                    }

                }
            }
        });

        // The returned row holds before_date plus the codes of the last task processed, or only
        // before_date when no tasks were found.
        return params;
    }

}
