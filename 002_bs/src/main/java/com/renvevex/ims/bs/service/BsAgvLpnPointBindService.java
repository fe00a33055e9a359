/*
 * Checks and saves the links between AGV cargo containers (pack LPNs) and AGV points, which are
 * stored as rows of bs_agv_lpn_point. Each check method validates a request and writes derived
 * values back into the caller's DataRow; saveBind requires lpn_md_code, which checkPackLpnForBind
 * supplies. For a point of type 2, an open RCS task or an existing container binding raises a
 * ClientConfirmException keyed by IS_RCS_TASK_USED or IS_PACK_LPN_BIND. That check passes only
 * when the request carries the key with a value other than "n". When the point's RCS has
 * is_synch_bind "y", the bind or unbind is sent to the RCS during the check, and each save writes
 * an IMS log.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.agv.service.RcsPostImplService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class BsAgvLpnPointBindService extends BaseService {
	@Autowired
	private BsAgvCommonService bsAgvCommonService;
	@Autowired
	private RcsPostImplService rcsPostImplService;
	/**
	 * 业务处理类参数定义，点位被RCS任务占用时，是否确认继续绑定
	 */
	public static final String IS_RCS_TASK_USED = "is_rcs_task_used";
	/**
	 * 业务处理类参数定义，点位已绑定容器时，是否确认进行绑定
	 */
	public static final String IS_PACK_LPN_BIND = "is_pack_lpn_bind";

	/**
	 * 业务处理类：验证容器编号是否可绑定点位
	 * 
	 * @param param
	 */
	public DataRow checkPackLpnForBind(DataRow param) {
		checkHelper.checkParams(param, new String[] { "org_code", "pack_lpn" }, 3L);
		DataRow dsLpnReg = this.bsAgvCommonService.checkAgvTransportLpn(param);
		// checkAgvTransportLpn returns the container registration; when is_bind_point is "y", it
		// also carries the current binding as ds_lpn_point_bind, whose LPN and point fill the
		// error message.
		if ("y".equals(dsLpnReg.getString("is_bind_point"))) {
			// 已绑定点位
			DataRow dsLpnPointBind = dsLpnReg.getObject("ds_lpn_point_bind", DataRow.class);
			String message = this.messageHelper.getAsFormat("bs.msg.0485", dsLpnPointBind.getString("lpn"), dsLpnPointBind.getString("agv_point_code"));
			throw new BusinessException(message);
		}
		// Writing lpn_md_code into param lets a following saveBind, which requires that key, reuse
		// it without another lookup.
		param.setString("lpn_md_code", dsLpnReg.getString("lpn_md_code"));
		return dsLpnReg;
	}

	/**
	 * 业务处理类：验证容器编号是否可解绑点位
	 * 
	 * @param param
	 */
	public void checkPackLpnForUnbind(DataRow param) {
		checkHelper.checkParams(param, new String[] { "org_code", "pack_lpn" }, 3L);
		String packLpn =  param.getString("pack_lpn");
		String message = "";
		// 验证容器的容器类型为AGV货物载具
		DataRow dsLpnReg = this.bsAgvCommonService.checkAgvPackLpn(param);
		param.setString("lpn_md_code", dsLpnReg.getString("lpn_md_code"));
		// 必须是点位绑定的容器
		DataRow query = new DataRowImpl();
		query.setString("lpn", packLpn);
		// A null result means the container has no bs_agv_lpn_point row, so there is nothing to
		// unbind and the request fails.
		DataRow ds0Lpn = this.checkHelper.checkData("bs_agv_lpn_point", query, 0L);
		if (ds0Lpn == null) {
			message = this.messageHelper.getAsFormat("bs.msg.0486", param.getString("pack_lpn"));
			throw new BusinessException(message);
		}
		// The point the container is currently bound to is handed back to the caller through
		// param.
		param.setString("agv_point_code", ds0Lpn.getString("agv_point_code"));
		// 返回点位所属RCS系统是否同步绑定
		StringBuilder query1 = new StringBuilder();
		query1.append(" select a.org_code, a.agv_point_code,b.is_synch_bind\n");
		query1.append(" from bs_agv_point a\n");
		query1.append(" left join bs_agv_rcs b on b.agv_rcs_code = a.agv_rcs_code and b.org_code = a.org_code\n");
		query1.append(" where a.agv_point_code = :agv_point_code");
		// The left join keeps the point even when no bs_agv_rcs row matches; is_synch_bind is then
		// null. If the point row itself is missing, param gets no is_synch_bind at all.
		DataRow dsAgvPoint = this.masterDaoHelper.selectOne(query1.toString(), param);
		if(dsAgvPoint != null) {
			param.setString("is_synch_bind", dsAgvPoint.getString("is_synch_bind"));
		}
	}

	/**
	 * 业务处理类：选择agv点位编号时判断是否可以绑定
	 * 
	 * 备注：已被使用的点位，进行更换绑定操作
	 * 
	 * @param param
	 */
	public void checkAgvPointCodeForBind(DataRow param) {
		checkHelper.checkParams(param, new String[] { "org_code", "agv_point_code", "pack_lpn" }, 3L);
		String message = "";
		String agvPointCode = param.getString("agv_point_code");
		// 验证容器的容器类型为AGV货物载具
		DataRow checkParam = new DataRowImpl();
		// Checks run on a separate row, so param changes only through the explicit addAll and
		// setString calls in this method.
		checkParam.addAll(param, new String[] { "org_code", "pack_lpn" });
		DataRow dsLpnReg = this.bsAgvCommonService.checkAgvPackLpn(checkParam);
		// 验证绑定点位
		checkParam.setString("agv_point_code", agvPointCode);
		DataRow dsAgvPoint = this.bsAgvCommonService.checkAgvPointCode(checkParam);
		param.addAll(dsAgvPoint, new String[] { "agv_type", "building", "agv_rcs_code", "rcs_type", "is_synch_bind" });
		// 验证AGV点位编号的AGV载具区域相同的AGV容器的容器类型是否一致
		if (dsAgvPoint.existsAndNotEmpty("agv_area_code")) {
			checkParam.setString("lpn_md_code", dsLpnReg.getString("lpn_md_code"));
			checkParam.setString("agv_area_code", dsAgvPoint.getString("agv_area_code"));
			this.bsAgvCommonService.checkAgvAreaLpnMd(checkParam);
		}
		// 点位类型为2时判断RCS任务占用与容器绑定，需确认后才可继续
		int agvType = dsAgvPoint.getInt("agv_type");
		if (agvType == 2) {
			// 验证AGV点位编号是否被未完成的RCS任务占用
			DataRow query = new DataRowImpl();
			query.addAll(param, new String[] { "org_code", "agv_point_code" });
			// Only tasks created within the last seven days of database server time count, so an
			// older task still in an open status does not block the point.
			query.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 7));// 一星期内发送的任务
			// The union matches main tasks that start at the point with status 1 and sub tasks at
			// the point with status 1 or 2; the message shows the code of one matching task.
			String querySql =
					"select a.rcs_task_code \n" +
							"from bs_agv_rcs_task a \n" +
							"where a.bof_point_code = :agv_point_code and a.rcs_task_status = 1 \n" +
							"and a.created_date >=:before_date \n" +
							" union all \n" +
							"select dt.rcs_task_code \n" +
							"from bs_agv_rcs_task_dt dt \n" +
							"left join bs_agv_rcs_task b on b.rcs_task_code = dt.rcs_task_code \n" +
							"where dt.site_point_code = :agv_point_code and dt.sub_task_status in (1,2) \n" +
							"and b.created_date >=:before_date ";
			DataRow dsRcsTask = this.masterDaoHelper.selectOne(querySql, query);
			if (dsRcsTask != null) {
				message = this.messageHelper.getAsFormat("bs.msg.1113", agvPointCode, dsRcsTask.getString("rcs_task_code"));
				// A missing flag or "n" stops the request with a confirmation; any other value,
				// such as "y", lets the check continue to the binding test.
				if (param.notExists(IS_RCS_TASK_USED) || "n".equals(param.getString(IS_RCS_TASK_USED))) {
					throw new ClientConfirmException(IS_RCS_TASK_USED, message);
				}
			}
			// 验证AGV点位编号未被AGV容器绑定
			String queryLpnPointBind =
					"select a.org_code, a.lpn, a.agv_point_code, a.agv_type \n" +
							" from bs_agv_lpn_point a \n" +
							" where a.agv_point_code = :agv_point_code";
			DataRow dsLpnPointBind = this.masterDaoHelper.selectOne(queryLpnPointBind, param);
			if (dsLpnPointBind != null) {
				// Example: if the point is now type 2 but the stored binding has agv_type 1, the
				// request fails with bs.msg.0487 and no confirmation is offered.
				if (2 != dsLpnPointBind.getInt("agv_type")) {
					message = this.messageHelper.getAsFormat("bs.msg.0487", agvPointCode, dsLpnPointBind.getString("lpn"));
					throw new BusinessException(message);
				}
				message = this.messageHelper.getAsFormat("bs.msg.1114", agvPointCode, dsLpnPointBind.getString("lpn"));
				if (param.notExists(IS_PACK_LPN_BIND) || "n".equals(param.getString(IS_PACK_LPN_BIND))) {
					throw new ClientConfirmException(IS_PACK_LPN_BIND, message);
				}
			}
		} else {
			// 其他点位类型时判断RCS任务占用与容器绑定
			this.bsAgvCommonService.checkAgvPointCodeOccupyByRcsTask(checkParam);
			this.bsAgvCommonService.checkAgvPointCodeBindByLpn(checkParam);
		}
		// 如果是同步绑定的场景
		if ("y".equals(dsAgvPoint.getString("is_synch_bind"))){
			// 调用RCS接口同步绑定
			checkParam.setString("lpn_md_code", dsLpnReg.getString("lpn_md_code"));
			this.rcsPostImplService.bindRcsPackLpnPoint(checkParam);
		}

	}

	/**
	 * 业务处理类：选择agv点位编号时判断是否可以解绑
	 * 
	 * @param param
	 */
	public void checkAgvPointCodeForUnBind(DataRow param) {
		// Only the point code is required, and the lookup filters on agv_point_code alone, without
		// org_code.
		checkHelper.checkParams(param, new String[] { "agv_point_code" }, 3L);
		String message = "";
		DataRow query = DataRowImpl.create();
		query.addAll(param, new String[] { "agv_point_code" });
		String querySql =
				"select a.org_code, a.agv_point_code,b.is_synch_bind\n" +
						" from bs_agv_point a\n" +
						" left join bs_agv_rcs b on b.agv_rcs_code = a.agv_rcs_code and b.org_code = a.org_code\n" +
						" where a.agv_point_code = :agv_point_code";
		DataRow dsAgvPoint = this.masterDaoHelper.selectOne(querySql, query);
		if (dsAgvPoint == null) {
			// 点位编号不存在时报错
			message = this.checkHelper.getColumnUndefinedMsg(query, new String[] { "agv_point_code" });
			throw new BusinessException(message);
		}
		//判断是否为同步提交
		if(dsAgvPoint.existsAndNotEmpty("is_synch_bind")){
			param.setString("is_synch_bind",dsAgvPoint.getString("is_synch_bind"));
			if("y".equals(dsAgvPoint.getString("is_synch_bind"))){
				this.rcsPostImplService.unbindRcsPackLpnPoint(param);
			}
		}
	}

	/**
	 * 业务处理类：容器绑定保存
	 * 
	 * @param param
	 */
	@MasterTransactional
	public DataRow saveBind(DataRow param) {
		checkHelper.checkParams(param, new String[] { "org_code", "pack_lpn", "lpn_md_code", "agv_point_code" }, 3L);
		String orgCode = param.getString("org_code");
		String packLpn = param.getString("pack_lpn");
		String lpnMdCode = param.getString("lpn_md_code");
		String agvPointCode = param.getString("agv_point_code");
		// 点位信息
		DataRow dsAgvLpnPoint = this.checkHelper.checkData("bs_agv_point", param, 9L);
		int agvType = dsAgvLpnPoint.getInt("agv_type");
		// 容器绑定信息
		DataRow bsAgvLpnPoint = new DataRowImpl();
		bsAgvLpnPoint.setString("org_code", orgCode);
		bsAgvLpnPoint.setString("lpn", packLpn);
		bsAgvLpnPoint.setString("lpn_md_code", lpnMdCode);
		bsAgvLpnPoint.setString("agv_point_code", agvPointCode);
		bsAgvLpnPoint.setInt("agv_type", agvType);
		// 绑定方式：默认1，传入RCS任务编号时为2
		bsAgvLpnPoint.setInt("bind_way", 1);
		if (param.existsAndNotEmpty("rcs_task_code")) {
			bsAgvLpnPoint.setInt("bind_way", 2);
			bsAgvLpnPoint.setString("rcs_task_code", param.getString("rcs_task_code"));
		}
		this.masterDaoHelper.insertTable("bs_agv_lpn_point", bsAgvLpnPoint);

		// Log type "a" records the inserted row as log_data, with the container code as the
		// document code.
		DataRow imsLog = new DataRowImpl();
		imsLog.setString("log_type", "a");
		imsLog.setObject("log_data", bsAgvLpnPoint);
		imsLog.setString("doc_code", packLpn);
		this.masterDaoHelper.insertImsLog(imsLog);
		return bsAgvLpnPoint;
	}

	/**
	 * 业务处理类：容器解绑保存
	 * 
	 * @param param
	 */
	@MasterTransactional
	public void saveUnbind(DataRow param) {
		checkHelper.checkParams(param, "pack_lpn", 3L);
		String packLpn = param.getString("pack_lpn");
		// 查询需要解绑的容器绑定点位
		DataRow query = new DataRowImpl();
		query.setString("lpn", packLpn);
		// When the container has no binding row, the method returns without error and writes no
		// log.
		DataRow bsAgvLpnPoint = this.checkHelper.checkData("bs_agv_lpn_point", query, 0L);
		if (bsAgvLpnPoint != null) {
			DataRow bsAgvLpnPointWhere = new DataRowImpl();
			bsAgvLpnPointWhere.setObject("old_lpn", packLpn);
			this.masterDaoHelper.deleteTable("bs_agv_lpn_point", bsAgvLpnPointWhere);

			DataRow imsLog = new DataRowImpl();
			imsLog.setString("log_type", "d");
			DataRow logData = DataRowImpl.create();
			// The log data is built from the row read before the delete, so the removed values
			// stay recorded under log type "d".
			BsUtils.setOldColumnCodeAndValueFromRow(bsAgvLpnPoint, logData);
			imsLog.setObject("log_data", logData);
			imsLog.setString("doc_code", packLpn);
			this.masterDaoHelper.insertImsLog(imsLog);
		}
	}

}
