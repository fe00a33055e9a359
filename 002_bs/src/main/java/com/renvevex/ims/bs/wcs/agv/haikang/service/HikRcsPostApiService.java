/*
 * Turns DataRow parameters into RCS request objects, posts them as JSON over HTTP and maps each
 * reply to a result row. Each public rcs* method checks its own keys, builds its DTO, stores the
 * endpoint name under api_url in params and hands off to hikRcsCommonPost. That method calls
 * createRcsPost, which builds the URL, lets checkBeforePostAndSetOtherParams validate the DTO and
 * add optional fields, then posts. The reply is logged and merged with params into a row with
 * result_status and result_msg. The api_url key is the state all these steps share: it picks the
 * URL, the per-endpoint extras and whether a task code is read back.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.service;

import com.renvevex.ims.bs.wcs.agv.haikang.dto.BindCtnrAndBinReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.BindPodAndBerthReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.BoxApplyPassReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.CancelTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.ContinueTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.GenAgvSchedulingTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.GenPreScheduleTaskReqApiDto;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikPositionCodePath;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.StopRobotReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsAgvLogService;
import com.renvevex.ims.fa.core.assertion.SystemAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class HikRcsPostApiService extends BaseService{

	@Autowired
	protected RestTemplateHelper restTemplateHelper;

	/**
	 * Writes each post result to the log, keyed by the agv_rcs_code value in params.
	 */
	@Autowired
	protected WcsAgvLogService wcsAgvLogService;


	/**
	 * Builds a scheduling task whose position path is the bof point followed by each site point in
	 * list order, so bof "P0" with sites ["P1","P2"] gives P0, P1, P2. Type 1 tags every position
	 * "00". Types 2 and 3 tag them "05" and also require lpn_md_code and main_lpn, which are
	 * passed to the DTO. Only these three type values build a request. When rcs_task_code is
	 * present and non-empty, the constructor that carries it is used.
	 */
	public DataRow rcsGenAgvScheduleTask(DataRow params) {

		checkHelper.checkParams(params, new String[]{"agv_type","task_template", "bof_point_code","site_point_list"}, 3L);
		int agvType = params.getInt("agv_type");
		String taskTemplate = params.getString("task_template");
		String bofPointCode = params.getString("bof_point_code");
		List<String> sitePointList = (List<String>)params.getObject("site_point_list", List.class);
		//stand by:
		GenAgvSchedulingTaskReqApiDto reqApiDto = null;
		HikPositionCodePath bofPosition = null;
		List<HikPositionCodePath> positionCodePaths = new ArrayList<HikPositionCodePath>();
		if(1 == agvType) {
			bofPosition = new HikPositionCodePath(bofPointCode,"00");
			positionCodePaths.add(bofPosition);
			sitePointList.forEach(sitePointCode -> {
				HikPositionCodePath sitePosition  = null;
				sitePosition=new HikPositionCodePath(sitePointCode,"00");
				positionCodePaths.add(sitePosition);
			});
			if(params.existsAndNotEmpty("rcs_task_code")) {
				String rcsTaskCode = params.getString("rcs_task_code");
				reqApiDto = new GenAgvSchedulingTaskReqApiDto(rcsTaskCode,taskTemplate,positionCodePaths);
			}else {
				reqApiDto = new GenAgvSchedulingTaskReqApiDto(taskTemplate,positionCodePaths);
			}
		}
		//lifting or forklift:
		if(2 == agvType || 3 ==  agvType) {
			checkHelper.checkParams(params, new String[] {"lpn_md_code", "main_lpn"} , 3L);
			String lpnMdCode = params.getString("lpn_md_code");
			String packLpn = params.getString("main_lpn");
			bofPosition = new HikPositionCodePath(bofPointCode,"05");
			positionCodePaths.add(bofPosition);
			sitePointList.forEach(sitePointCode -> {
				HikPositionCodePath sitePosition  = null;
				sitePosition=new HikPositionCodePath(sitePointCode,"05");
				positionCodePaths.add(sitePosition);
			});
			if(params.existsAndNotEmpty("rcs_task_code")) {
				String rcsTaskCode = params.getString("rcs_task_code");
				reqApiDto = new GenAgvSchedulingTaskReqApiDto(rcsTaskCode,taskTemplate,positionCodePaths,lpnMdCode,packLpn);
			}else {
				reqApiDto = new GenAgvSchedulingTaskReqApiDto(taskTemplate,positionCodePaths,lpnMdCode,packLpn);
			}
		}
		// Must be set before posting, because createRcsPost builds the URL from it and
		// hikRcsCommonPost uses it to decide whether to read a task code from the reply.
		params.setString("api_url", "genAgvSchedulingTask");
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	/**
	 * Continues an existing task. When next_site_point_code is present, the request is rebuilt to
	 * include it as the next position with type "00"; otherwise only the task code is sent.
	 */
	public DataRow rcsContinueTask(DataRow params) {
		checkHelper.checkParams(params, "rcs_task_code", 3L);
		String rcsTaskCode = params.getString("rcs_task_code");
		ContinueTaskReqApiDto reqApiDto = new ContinueTaskReqApiDto(rcsTaskCode);
		if(params.existsAndNotEmpty("next_site_point_code")) {
			HikPositionCodePath nextPosition = new HikPositionCodePath(params.getString("next_site_point_code"),"00");
			reqApiDto = new ContinueTaskReqApiDto(rcsTaskCode,nextPosition);
		}
		params.setString("api_url", "continueTask");
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	/**
	 * Only the task code is set here; force_cancel, matter_area and agv_code are added later in
	 * checkBeforePostAndSetOtherParams.
	 */
	public DataRow rcsCancelTask(DataRow params) {
		checkHelper.checkParams(params, "rcs_task_code", 3L);
		CancelTaskReqApiDto reqApiDto = new CancelTaskReqApiDto(params.getString("rcs_task_code"));
		params.setString("api_url", "cancelTask");
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	/**
	 * Stops one robot, so the list holds a single code and robotCount is "1". agv_type is still
	 * required, because checkBeforePostAndSetOtherParams checks it for every endpoint.
	 */
	public DataRow rcsStopRobot(DataRow params) {
		checkHelper.checkParams(params, "agv_robot_code", 3L);
		//stand by:
		StopRobotReqApiDto reqApiDto = new StopRobotReqApiDto();
		List<String> robots  =new ArrayList<String>();
		robots.add(params.getString("agv_robot_code"));
		reqApiDto.setRobots(robots );
		reqApiDto.setRobotCount(String.valueOf(robots.size()));
		params.setString("api_url", "stopRobot");
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	/**
	 * Sends the same request shape as rcsStopRobot, but to resumeRobot.
	 */
	public DataRow rcsRecoverRobot(DataRow params) {
		checkHelper.checkParams(params, "agv_robot_code", 3L);
		//stand by:
		StopRobotReqApiDto reqApiDto = new StopRobotReqApiDto();
		List<String> robots  =new ArrayList<String>();
		robots.add(params.getString("agv_robot_code"));
		reqApiDto.setRobots(robots );
		reqApiDto.setRobotCount(String.valueOf(robots.size()));
		params.setString("api_url", "resumeRobot");
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	/**
	 * Type 1 posts to bindPodAndBerth; types 2 and 3 post to bindCtnrAndBin and also need
	 * lpn_md_code. The last DTO argument is "1" here and "0" in rcsUnBindPackLpnPoint, and that
	 * flag is the only difference between the two methods.
	 */
	public DataRow rcsBindPackLpnPoint(DataRow params) {
		checkHelper.checkParams(params, new String[] {"pack_lpn", "agv_point_code", "agv_type"}, 3L);
		String packLpn= params.getString("pack_lpn");
		String agvPointCode=params.getString("agv_point_code");
		int agvType = params.getInt("agv_type");
		Object reqApiDto = null;
		if(1 == agvType) {
			params.setString("api_url", "bindPodAndBerth");
			reqApiDto  = new BindPodAndBerthReqApiDto(packLpn,agvPointCode,"0","1");
		}	
		if(2 == agvType || 3 == agvType) {
			checkHelper.checkParams(params,"lpn_md_code", 3L);
			params.setString("api_url", "bindCtnrAndBin");
			reqApiDto = new BindCtnrAndBinReqApiDto(packLpn,params.getString("lpn_md_code"),agvPointCode,"1");
		}
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	public DataRow rcsUnBindPackLpnPoint(DataRow params) {
		checkHelper.checkParams(params, new String[] {"pack_lpn", "agv_point_code", "agv_type"}, 3L);
		String packLpn= params.getString("pack_lpn");
		String agvPointCode=params.getString("agv_point_code");
		int agvType = params.getInt("agv_type");
		Object reqApiDto = null;
		if(1 == agvType) {
			params.setString("api_url", "bindPodAndBerth");
			reqApiDto  = new BindPodAndBerthReqApiDto(packLpn,agvPointCode,"0","0");
		}	
		if(2 == agvType || 3 == agvType) {
			checkHelper.checkParams(params,"lpn_md_code", 3L);
			params.setString("api_url", "bindCtnrAndBin");
			reqApiDto = new BindCtnrAndBinReqApiDto(packLpn,params.getString("lpn_md_code"),agvPointCode,"0");
		}
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	/**
	 * pre_sched_time becomes the DTO's second argument and agv_md_code its third.
	 */
	public DataRow rcsGenPreScheduleTask(DataRow params) {
		checkHelper.checkParams(params,new String[] {"agv_point_code","agv_md_code","pre_sched_time"},3L);
		String positionCode=params.getString("agv_point_code");
		String nextTask = params.getString("pre_sched_time");
		String agvTyp = params.getString("agv_md_code");
		GenPreScheduleTaskReqApiDto reqApiDto = new GenPreScheduleTaskReqApiDto(positionCode,
				nextTask,
				agvTyp
				);
		params.setString("api_url", "genPreScheduleTask");
		return this.hikRcsCommonPost(params,reqApiDto);
	}

	public DataRow rcsBoxApplyPass(DataRow params) {
		checkHelper.checkParams(params,new String[] {"sub_task_code","ctu_action_type"},3L);
		BoxApplyPassReqApiDto reqApiDto = new  BoxApplyPassReqApiDto(params.getString("sub_task_code"),params.getString("ctu_action_type"));
		params.setString("api_url", "boxApplyPass");
		return this.hikRcsCommonPost(params,reqApiDto);
	}
	
	
	/**
	 * hik rcs 服务接口提交到REST, 调用者捕获WCS异常
	 */
	public DataRow hikRcsCommonPost(DataRow params, Object apiRquestDto) {
		// 1-通讯异常: http_status = -1, response_data = null
		// 2-业务异常: http_status = 200, response_data
		// 1. 调用海康RCS通讯协议
		DataRow result = new DataRowImpl();
		// Failures come back as entries in postResult rather than as thrown exceptions: error_msg
		// marks a communication failure, and response_data holds the reply body otherwise.
		DataRow postResult = createRcsPost(params, apiRquestDto);
		// 2. log记录
		try {
			// The throwable is turned into stack text on this copy so the JSON log gets a string;
			// postResult itself is not changed by this step.
			DataRow logData = DataRowImpl.create().addAll(postResult);
			if (logData.exists("http_client_error_exception")) {
				logData.setString("http_client_error_exception",
						CoreUtils.throwableToStrackMsg((Throwable) logData.getObject("http_client_error_exception")));
			}
			// If writing the log fails and the post succeeded, the failure is swallowed. If the
			// post had already failed, its error_msg becomes the BusinessException message, with
			// the log failure as the cause.
			wcsAgvLogService.writeLog(params.getString("agv_rcs_code"), CoreUtils.objectToJson(logData));
		} catch (Exception e) {
			// 如果是出现异常则抛出异常: 记录的是客户端异常信息记录, 如果出现异常则抛出调用者
			if (postResult.exists("error_msg")) {
				throw new BusinessException(postResult.getString("error_msg"), e);
			}
		}
		// Input params go in first, so the response fields below replace any keys of the same name.
		result.addAll(params);
		result.addAll(postResult);
		// 3. 设置返回参数
		String apiUrl = params.getString("api_url");
		// 2-1 通讯异常: http_status = -1, response_data = null, error_msg = error
		if (postResult.exists("error_msg")) {
			result.setInt("result_status", 2);
			result.setString("result_msg", postResult.getString("error_msg"));
		} else {
			// 2-2 业务异常: http_status = 200, response_data, error_msg = null
			DataRow apiResponse = (DataRow) postResult.getObject("response_data", DataRowImpl.class);
			String rcsCode = apiResponse.getString("code");
			String rcsMessage = apiResponse.getString("message");
			result.setString("result_msg", rcsMessage);
			// Only code "0" counts as success (result_status 1). Any other code gives 2, the same
			// status as a communication failure, and the RCS message is kept as result_msg either
			// way.
			if ("0".equals(rcsCode)) {
				result.setInt("result_status", 1);
				// Only the task-creation reply is read for data. A reply data of "T100" sets
				// rcs_task_code to "T100", replacing any code that came in through params.
				if ("genAgvSchedulingTask".equals(apiUrl)) {
					String rcsTaskCode = apiResponse.getString("data");
					result.setString("rcs_task_code", rcsTaskCode);
				}
			} else {
				result.setInt("result_status", 2);
			}
		}
		// The audit columns copied from params are removed.
		result.remove(new String[] { "global_id", "created_by", "created_date",
				"updated_by", "updated_date" });
		return result;
	}

	/**
	 * 构建一个请求对象
	 */
	public DataRow createRcsPost(DataRow params, Object requestDto) {
		// All five keys must be present before the URL is built.
		checkHelper.checkParams(params,
				new String[] {
						"rcs_type",
						"rcs_ip", 
						"rcs_port",
						"rcs_base_url", 
						"api_url"},
				 3L);

		String rcsIp = params.getString("rcs_ip");
		int rcsPort = params.getInt("rcs_port");
		String rcsBaseUrl = params.getString("rcs_base_url");
		String apiUrl = params.getString("api_url");

		// http://{IP}:{PORT}/{baseUrl}/{apiUrl}
		String requestUrl = "http://{IP}:{PORT}/".concat("{baseUrl}/{apiUrl}");

		requestUrl = requestUrl.replace("{IP}", rcsIp).replace("{PORT}",
				String.valueOf(rcsPort)).replace("{baseUrl}", rcsBaseUrl).replace("{apiUrl}", apiUrl);

		// 4. 校验, 设置其他参数
		this.checkBeforePostAndSetOtherParams(params, requestDto);

		// This runs after checkBeforePostAndSetOtherParams, so any fields it added to requestDto
		// are included in the posted JSON.
		return restTemplateHelper.doJsonPostNotThrowException(requestUrl, requestDto, DataRowImpl.class);
	}



	/**
	 * 对不同的提交进行校验, 设置其他默认参数.
	 */
	private void checkBeforePostAndSetOtherParams(DataRow params, Object requestDto) {
		// agv_type is required for every endpoint, including those whose DTO does not use it, such
		// as stopRobot and cancelTask.
		checkHelper.checkParams(params, new String[] { "agv_type", "api_url" },
				3L);
		// The DTO built by the caller is validated before any endpoint-specific optional fields
		// are set.
		checkHelper.checkDtoFieldNotEmpty(requestDto);
		int agvType = params.getInt("agv_type");
		String apiUrl = params.getString("api_url");
		// 创建AGV任务的调度
		if ("genAgvSchedulingTask".equals(apiUrl)) {
			// The cast relies on rcsGenAgvScheduleTask always pairing this api_url with a
			// GenAgvSchedulingTaskReqApiDto.
			GenAgvSchedulingTaskReqApiDto createTaskDto = (GenAgvSchedulingTaskReqApiDto) requestDto;
			// Container type and code must be non-blank for types 2 and 3. The optional agv_code,
			// group_id and position_sel_strategy fields are copied only when they are present and
			// non-empty.
			if (agvType == 2 || agvType == 3) {
				SystemAssertion.isNotBlank(createTaskDto.getCtnrTyp(),
						messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] { "ctnrTyp" }));
				SystemAssertion.isNotBlank(createTaskDto.getCtnrCode(),
						messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] { "ctnrCode" }));
			}
			if (params.existsAndNotEmpty("agv_code")) {
				createTaskDto.setAgvCode(params.getString("agv_code"));
			}
			if (params.existsAndNotEmpty("group_id")) {
				createTaskDto.setGroupId(params.getString("group_id"));
			}
			if (params.existsAndNotEmpty("position_sel_strategy")) {
				createTaskDto.setPositionSelStrategy(params.getString("position_sel_strategy"));
			}
		}
		if("cancelTask".equals(apiUrl)) {
			// Each optional cancel field is copied only when it is present and non-empty, so a
			// missing key leaves the DTO's own value unchanged.
			CancelTaskReqApiDto reqApiDto = (CancelTaskReqApiDto)requestDto;
			if(params.existsAndNotEmpty("force_cancel")) {
				reqApiDto.setForceCancel(params.getString("force_cancel"));
			}
			if(params.existsAndNotEmpty("matter_area")) {
				reqApiDto.setMatterArea(params.getString("matter_area"));
			}
			if(params.existsAndNotEmpty("agv_code")) {
				reqApiDto.setAgvCode(params.getString("agv_code"));
			}
		}
	}
}
