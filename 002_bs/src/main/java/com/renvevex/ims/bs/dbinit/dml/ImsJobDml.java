/*
 * Registers the bs module's scheduled jobs, one inherited add call each, giving a job code, a
 * name, a y/n flag, a Quartz-style cron expression, the literal "bean", the service bean name and
 * the system code bs.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

/**
 * 定时任务
 *
 */
@DbMetaData
public class ImsJobDml extends BaseImsJobDml {
	
	public ImsJobDml() {
		//模拟rcs回调
		add("mockRcsCallbackJob", "模拟RCS回调定时任务", "n", "0/10 * * * * ?","bean","mockRcsCallbackJobService","bs");
		// These two jobs are passed n and fire every 10 seconds ("0/10" in the seconds field),
		// while the five exception and queue jobs below are passed y and fire every 30 seconds.
		add("bsCtuOutJob","CTU下架定时任务", "n", "0/10 * * * * ?", "bean", "bsCtuOutJobService", "bs");
		
		//异常单队列任务
		add("bsExceGenQueueJob", "工单异常生成队列定时任务", "y", "0/30 * * * * ?",  "bean", "bsExceGenQueueJobService", "bs");
		add("bsExceDocNoHandJob", "异常单未处理超时处理定时任务", "y", "0/30 * * * * ?",  "bean", "bsExceDocNoHandJobService", "bs");
		add("bsExceDocIsSignJob", "异常单签到超时处理定时任务", "y", "0/30 * * * * ?",  "bean", "bsExceDocIsSignJobService", "bs");
		add("bsExceQueueSendJob", "异常消息发送定时任务", "y", "0/30 * * * * ?",  "bean", "bsExceQueueSendJobService", "bs");
		
		add("bsQueueTranExceJob", "队列交易异常定时任务", "y", "0/30 * * * * ?",  "bean", "bsQueueTranExceJobService", "bs");
		
	}
	
}
