/*
 * Base for inventory QC-data handlers. execute checks that aQcType, aorg_code and aQcDataset are
 * present, then runs the subclass's handler only when aQcType equals that subclass's
 * getHandlerType, so one request can be offered to every handler and only the matching one acts.
 */
package com.renvevex.ims.common.service.eam.util.erqd;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 收QC数据处理器抽象类
 */
public abstract class AbstractReceviceQcDataHandler {
	@Autowired
	protected CheckHelper checkHelper;

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	protected MessageHelper messageHelper;
	
	/**
	 * 获取收QC数据处理的类型
	 * @return 1 设备盘点、2 工器具盘点、3 备品备件盘点
	 */
	protected abstract int getHandlerType();
	
	protected abstract void handler(DataRow inParam);
	
	public void execute(DataRow inParam) {
		checkHelper.checkParams(inParam, new String[]{"aQcType","aorg_code","aQcDataset"}, 0x05);
		// A request whose type does not match is skipped silently; no error is raised.
		if (inParam.getInt("aQcType") == getHandlerType()) {
			handler(inParam);
		}
	}
}
