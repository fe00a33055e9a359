/*
 * Implements the RCS hooks of BaseRcsPostService by handing each call to the matching
 * HikRcsPostApiService method and returning its result row unchanged. The two extra public methods
 * are not overrides, so they call beforePost and afterPost themselves around the API call, with
 * afterPost receiving both the params and the result.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.service;

import com.renvevex.ims.bs.wcs.agv.service.BaseRcsPostService;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

public class HikRcsPostImplService extends BaseRcsPostService{

	@Autowired
	protected HikRcsPostApiService hikRcsPostApiService;

	@Override
	public DataRow createRcsTaskImpl(DataRow params) {
		return hikRcsPostApiService.rcsGenAgvScheduleTask(params);
	}

	@Override
	protected DataRow continueRcsTaskImpl(DataRow params) {
		return hikRcsPostApiService.rcsContinueTask(params);
	}
	
	@Override
	protected DataRow cancelRcsTaskImpl(DataRow params) {
		return hikRcsPostApiService.rcsCancelTask(params);
	}

	@Override
	protected DataRow stopRcsRobotImpl(DataRow params) {
		return hikRcsPostApiService.rcsStopRobot(params);
	}

	@Override
	protected DataRow recoverRcsRobotImpl(DataRow params) {
	 return hikRcsPostApiService.rcsRecoverRobot(params);
	}


	@Override
	protected DataRow bindRcsPackLpnPointImpl(DataRow params) {
		return hikRcsPostApiService.rcsBindPackLpnPoint(params);
	}

	@Override
	protected DataRow unbindRcsPackLpnPointImpl(DataRow params) {
		return hikRcsPostApiService.rcsUnBindPackLpnPoint(params);
	}

	/**
	 * beforePost runs on params before the pre-schedule request is built from them.
	 */
	public DataRow createRcsPreScheduleTask(DataRow params) {
		super.beforePost(params);
		DataRow result = hikRcsPostApiService.rcsGenPreScheduleTask(params);
		super.afterPost(params, result);
		return result;
	}

	public DataRow rcsBoxApplyPass(DataRow params) {
		super.beforePost(params);
		DataRow result = hikRcsPostApiService.rcsBoxApplyPass(params);
		super.afterPost(params, result);
		return result;
	}

}
