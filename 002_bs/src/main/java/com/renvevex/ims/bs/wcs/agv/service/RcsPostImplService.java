/*
 * Fronts every AGV request sent to an RCS. Each public method first runs the matching
 * RcsPostCheckService validation, whose returned row is what flows on. It then stamps agv_api_type
 * with a fixed code for that operation and hands the row to an implementation. For the seven
 * RcsPostInterface operations, getRcsPostImpl picks the implementation on each call from rcs_type.
 * createRcsPreScheduleTask and rcsBoxApplyPass always go to HikRcsPostImplService. The caller gets
 * the implementation's result, or the validated row itself when creation or binding is skipped.
 */
package com.renvevex.ims.bs.wcs.agv.service;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.agv.haikang.service.HikRcsPostImplService;
import com.renvevex.ims.bs.wcs.agv.lingdong.service.LdRcsPostImplService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
* AGV-RcsPost服务
*
*/
public class RcsPostImplService extends BaseRcsPostService {

	/**
	 * Used to fetch the implementation bean by class on each getRcsPostImpl call.
	 */
	@Autowired
	protected AppBeanContext appBeanContext;
	@Autowired
	protected RcsPostCheckService rcsPostCheckService;
	@Autowired
	protected HikRcsPostImplService hikRcsPostImplService;
	
	/**
	 * Supplies the implementation when rcs_type is 0.
	 */
	@Autowired
	protected BsServiceIntercept bsServiceIntercept;
	
	/**
	 * AGV创建RCS任务
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow createRcsTask(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.createRcsTaskValidate(params);
		// The code is written before the skip check, so a row returned unchanged still carries 3.
		params.setInt("agv_api_type",3);
		//判断是否需要进行创建任务
		boolean isNotCreateTask =params.existsAndNotEmpty("is_create_task") && "n".equals(params.getString("is_create_task"));
		// Only the exact lowercase value n skips creation; a missing key, an empty value or N all
		// continue to the implementation.
		if(isNotCreateTask) {
			return params;
		}
		// 获取对应的适配器实现并执行
		return this.getRcsPostImpl(params).createRcsTask(params);
	}

	/**
	 * AGV继续RCS任务
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow continueRcsTask(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.continueRcsTaskValidate(params);
		params.setInt("agv_api_type",4);
		// 获取对应的适配器实现并执行
		return this.getRcsPostImpl(params).continueRcsTask(params);
	}

	
	/**
	 * AGV取消RCS任务
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow cancelRcsTask(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.cancelRcsTaskValidate(params);
		params.setInt("agv_api_type",5);
		// 获取对应的适配器实现并执行
		return this.getRcsPostImpl(params).cancelRcsTask(params);
	}

	
	/**
	 * AGV暂停机器人
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow stopRcsRobot(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.stopAndRecoverRcsRobotValidate(params);
		// Stop and recover share one validator, so the code 16 or 17 is what tells the two rows
		// apart.
		params.setInt("agv_api_type",16);
		// 获取对应的适配器实现并执行
		return this.getRcsPostImpl(params).stopRcsRobot(params);
	}

	/**
	 * AGV恢复机器人
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow recoverRcsRobot(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.stopAndRecoverRcsRobotValidate(params);
		params.setInt("agv_api_type",17);
		// 获取对应的适配器实现并执行
		return this.getRcsPostImpl(params).recoverRcsRobot(params);
	}

	/**
	 * AGV托盘绑定rcs点位
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow bindRcsPackLpnPoint(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.bindAndUnbindRcsPackLpnPointValidate(params);
		// Set before the branch, so the early return also carries 1. Only the exact value y for
		// is_synch_bind calls the implementation; any other value or a missing key returns the
		// validated row without calling one.
		params.setInt("agv_api_type",1);	
		//是否需要同步绑定
		if("y".equals(params.getString("is_synch_bind"))) {
			// 获取对应的适配器实现并执行
			return this.getRcsPostImpl(params).bindRcsPackLpnPoint(params);
		}else {
			//不需要同步则直接返回
			return params;
		}	
	}
	

	/**
	 * AGV托盘解绑rcs点位
	 * 
	 * @param params
	 * @return DataRow
	 */
	@Override
	public DataRow unbindRcsPackLpnPoint(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.bindAndUnbindRcsPackLpnPointValidate(params);
		// Same rule as binding, with code 2.
		params.setInt("agv_api_type",2);	
		//是否需要同步绑定
		if("y".equals(params.getString("is_synch_bind"))) {
			// 获取对应的适配器实现并执行
			return this.getRcsPostImpl(params).unbindRcsPackLpnPoint(params);
		}else {
			//不需要同步则直接返回
			return params;
		}	
	}
	
	/**
	 * 创建RCS预发送任务
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow createRcsPreScheduleTask(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.createRcsPreScheduleTaskValidate(params);
		// Calls HikRcsPostImplService directly rather than through getRcsPostImpl, so rcs_type is
		// not consulted here.
		params.setInt("agv_api_type",9);
		// 由海康实现执行
		return this.hikRcsPostImplService.createRcsPreScheduleTask(params);
	}
	

	/**
	 * 箱体申请放行
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow rcsBoxApplyPass(DataRow params) {
		// AGV-RcsPost校验
		params = this.rcsPostCheckService.rcsBoxApplyPassValidate(params);
		params.setInt("agv_api_type",10);
		// 由海康实现执行
		return this.hikRcsPostImplService.rcsBoxApplyPass(params);
	}

	
	/**
	 * 获取rcs-post的实现
	 * 
	 * @param params
	 * @return RcsPostInterface
	 */
	protected RcsPostInterface getRcsPostImpl(DataRow params) {
		this.checkHelper.checkParams(params, new String[] { "rcs_type" }, 3L);
		int rcsType = params.getInt("rcs_type");
		RcsPostInterface rcsPostImpl = null;
		// 1 selects HikRcsPostImplService and 2 selects LdRcsPostImplService, both looked up from
		// the bean context. 0 asks bsServiceIntercept to choose a custom implementation from the
		// full row.
		if (1 == rcsType) {
			//海康RCS
			rcsPostImpl = this.appBeanContext.getBean(HikRcsPostImplService.class);
		}else if (2 == rcsType) {
			//灵动RCS
			rcsPostImpl = this.appBeanContext.getBean(LdRcsPostImplService.class);
		}else if(0 == rcsType) {
			//自定义RCS
			rcsPostImpl = this.bsServiceIntercept.getOtherRcsPostImpl(params);
			if(rcsPostImpl==null) {
				throw new SystemException(this.messageHelper.getAsFormat("bs.msg.1275", this.columnMapHelper.getColumnValueName("rcs_type", rcsType)));
			}
		}
		// Any other value, for example rcs_type 5, matches no branch and leaves the result null.
		// It then fails here with bs.msg.1275, formatted with the name columnMapHelper gives that
		// rcs_type value.
		if(rcsPostImpl==null) {
			throw new SystemException(this.messageHelper.getAsFormat("bs.msg.1275", this.columnMapHelper.getColumnValueName("rcs_type", rcsType)));
		}
		return rcsPostImpl;
	}
}
