package com.renvevex.ims.bs.wcs.agv.service;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
* RcsPost服务接口
*
*/
public interface RcsPostInterface {

	/**
	 * AGV创建RCS任务
	 * 
	 * @param params 参数
	 * @return DataRow
	 */
	public DataRow createRcsTask(DataRow params);
	
	/**
	 * AGV继续RCS任务
	 * 
	 * @param params 参数
	 * @return DataRow
	 */
	public DataRow continueRcsTask(DataRow params);
	
	/**
	 * AGV取消RCS任务
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow cancelRcsTask(DataRow params);


	/**
	 * 暂停机器人
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow stopRcsRobot(DataRow params);

	/**
	 * 恢复机器人
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow recoverRcsRobot(DataRow params);

	/**
	 * 托盘绑定rcs点位
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow bindRcsPackLpnPoint(DataRow params);
	
	/**
	 * 托盘解绑rcs点位
	 * 
	 * @param params
	 * @return DataRow
	 */
	public DataRow unbindRcsPackLpnPoint(DataRow params);
}
