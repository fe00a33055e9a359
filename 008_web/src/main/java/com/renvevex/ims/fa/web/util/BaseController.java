/*
 * Base class for controllers that gives subclasses the shared helpers through Spring field
 * injection; the fields stay null unless Spring creates the subclass instance.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseController {

	// 消息提示操作辅助
	@Autowired 
	protected MessageHelper messageHelper;

	// request操作辅助
	@Autowired 
	protected RequestHelper requestHelper;

	// 检查操作辅助
	@Autowired 
	protected CheckHelper checkHelper;

	// 配置信息操作辅助类
	@Autowired
	protected ConfigHelper configHelper;

	//数据访问操作辅助
	@Autowired
	protected MasterDaoHelper masterDaoHelper;

}
