/*
 * Registers the SMT module's scheduled jobs as seed data. The constructor calls the inherited add
 * once per job. Each call passes a job code, a description, the flag "y", a cron expression, the
 * literal "bean", a service name and the system code "smt". In every row the service name is the
 * job code with "Service" appended, so a new job needs both names kept in step. How the queued
 * rows are written is left to BaseImsJobDml.
 */
package com.renvevex.ims.smt.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

@DbMetaData
public class ImsJobDml extends BaseImsJobDml {

	/**
	 * All rows are added while the object is being built, in the order written here.
	 */
	public ImsJobDml() {

		// 异常定时任务
		add("smtExc001Job", "逐一扫描未通过异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc001JobService", "smt");
		// Exception codes skip numbers (there is no 005, 007 or 008), so the list is not a
		// contiguous range. Nearly all of these jobs use "0 0/1 * * * ?", which fires at second 0
		// of every minute.
		add("smtExc002Job", "未上料异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc002JobService", "smt");
		add("smtExc003Job", "LPN剩余数量小于零异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc003JobService", "smt");
		add("smtExc004Job", "生产数达到或超过计划数异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc004JobService", "smt");
		add("smtExc006Job", "设备通讯异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc006JobService", "smt");
		add("smtExc009Job", "锡膏未检测异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc009JobService", "smt");
		add("smtExc010Job", "胶水未检测异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc010JobService", "smt");
		add("smtExc011Job", "钢网未检查异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc011JobService", "smt");
		add("smtExc012Job", "MSD暴露超时异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc012JobService", "smt");
		add("smtExc013Job", "工单抛料率异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc013JobService", "smt");
		add("smtExc014Job", "工单直通率异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc014JobService", "smt");
		add("smtExc015Job", "工单不良率异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc015JobService", "smt");
		add("smtExc017Job", "供料器保养异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc017JobService", "smt");
		add("smtExc029Job", "逐一扫描未巡检异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc029JobService", "smt");
		// The cron fields are seconds, minutes, hours, day of month, month and day of week. So "0
		// 0/15" fires at minutes 0, 15, 30 and 45, which makes the capacity check the least
		// frequent job here.
		add("smtExc032Job", "产能异常定时任务", "y", "0 0/15 * * * ?", "bean", "smtExc032JobService", "smt");
		add("smtExc034Job", "刮刀未上线异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc034JobService", "smt");
		// A 3-minute step fires at minutes 0, 3 and so on up to 57. Because 60 divides evenly by
		// 3, the gap across the hour boundary is still 3 minutes.
		add("smtExc040Job", "钢网使用超时异常定时任务", "y", "0 0/3 * * * ?", "bean", "smtExc040JobService", "smt");
		add("smtExc057Job", "锡膏胶水暴露超时异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc057JobService", "smt");
		add("smtExc063Job", "上料检验超时异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc063JobService", "smt");
		add("smtExc082Job", "人员在岗超时异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc082JobService", "smt");
		add("smtExc086Job", "工装未上线异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtExc086JobService", "smt");

		// ASM
		add("smtAsmDealTraceJob", "ASM更新生产进度、追溯定时任务", "y", "0 0/5 * * * ?", "bean", "smtAsmDealTraceJobService", "smt");
		// The two trace-back jobs share the 5-minute schedule of the ASM progress job above. All
		// of them start together at minutes 0, 5, 10 and so on.
		add("smtMtrlTraceBackJob", "SMT物料追溯定时任务", "y", "0 0/5 * * * ?", "bean", "smtMtrlTraceBackJobService", "smt");
		add("smtAsmMtrlTraceBackJob", "SMT_ASM非管带状追溯定时任务", "y", "0 0/5 * * * ?", "bean", "smtAsmMtrlTraceBackJobService", "smt");
		add("smtAsmDevOeeJob", "ASM计算设备OEE定时任务", "y", "0 0/5 * * * ?", "bean", "smtAsmDevOeeJobService", "smt");


		// 每隔10分钟: 设备清零
		add("smtClearDevProdDataJob", "SMT设备清零定时任务", "y", "0 0/10 * * * ?", "bean", "smtClearDevProdDataJobService", "smt");

		// 每隔1分: 自动解除手动添加的异常
		add("smtAutoRemoveExceJob", "自动解除手动添加的异常定时任务", "y", "0 0/1 * * * ?", "bean", "smtAutoRemoveExceJobService", "smt");
	}

}
