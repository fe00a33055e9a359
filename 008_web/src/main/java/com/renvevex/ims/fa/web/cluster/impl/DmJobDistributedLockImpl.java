/*
 * Gives the job lock's SQL: ims_job_locks rows are locked with select ... for update, and an empty
 * unlock command is returned.
 */
package com.renvevex.ims.fa.web.cluster.impl;

/**
 * 定时任务分布式锁实现类(沿用ORACLE实现，无解锁命令)
 */
public class DmJobDistributedLockImpl extends OracleJobDistributedLockImpl {

	@Override
	public String getLockCommand() {
		return "select * from ims_job_locks for update";
	}

	@Override
	public String getUnLockCommand() {
		return "";
	}
}
