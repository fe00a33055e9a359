/*
 * Manages the cron-scheduled jobs on this node together with a separate registry of job
 * definitions. scheduledFutureWrappers maps each JobWrapper to its scheduled future and is filled
 * only while the container flag is true. runJobs maps job code to JobDto; add and remove update it
 * whatever the flag, and setRunJobCodes replaces it as a whole. Public methods other than testJob
 * synchronize on the instance, and destroy() cancels every future and clears both maps when the
 * Spring bean is disposed.
 */
package com.renvevex.ims.fa.web.scheduler;

import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.config.CronTask;

/**
 * 功能：管理Job。
 *
 */
public class ScheduledHelper implements DisposableBean {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Keys are JobWrappers, which are equal when their job codes are equal.
	 */
	private final Map<JobWrapper, ScheduledFutureWrapper> scheduledFutureWrappers = new ConcurrentHashMap<>(16);
	private final Map<String, JobDto> runJobs = new ConcurrentHashMap<>(16);
	/**
	 * Starts false, so until setRunContainer(true) the add and remove methods touch only runJobs.
	 */
	private volatile boolean isRunContainer = false;

	@Autowired
	private TaskScheduler taskScheduler;
	@Autowired
	private AppBeanContext appBeanContext;
	@Autowired
	private ClusterHelper clusterHelper;

	/**
	 * 构造函数
	 */
	public ScheduledHelper() {
	}

	/**
	 * 增加JOB
	 * @param jobDto JobDto
	 */
	synchronized public void add(final JobDto jobDto) {
		// An already scheduled code keeps its old schedule and cron, yet its runJobs entry is
		// still replaced by the new dto. The local node name is written onto the dto before
		// scheduling.
		if (isRunContainer() && !exists(jobDto.getCode())) {
			jobDto.setNodeName(this.clusterHelper.getLocalNode().getNodeName());
			add(new CronTask(new JobWrapper(this.appBeanContext, jobDto), jobDto.getCron()));
		}
		this.runJobs.put(jobDto.getCode(), jobDto);
	}

	/**
	 * 移除JOB
	 * @param jobCode JOB编码
	 */
	synchronized public void remove(final String jobCode) {
		// The future is cancelled only while the container runs, but the runJobs entry is removed
		// in every case.
		if (isRunContainer()) {
			JobWrapper jobWrapper = getJob(jobCode);
			if (jobWrapper != null) {
				remove(jobWrapper);
			}
		}
		this.runJobs.remove(jobCode);
	}

	/**
	 * 移除所有JOB
	 */
	synchronized public void removeAll() {
		// Each future is cancelled with interruption before both maps are cleared.
		for (ScheduledFutureWrapper futureWrapper : this.scheduledFutureWrappers.values()) {
			futureWrapper.stop();
		}
		this.scheduledFutureWrappers.clear();
		this.runJobs.clear();
	}

	/**
	 * 判断JOB是否存在
	 * @param jobCode JOB编码
	 * @return 判断结果(true:存在，false:不存在)
	 */
	synchronized public boolean exists(final String jobCode) {
		JobWrapper jobWrapper = getJob(jobCode);
		return jobWrapper != null;
	}

	/**
	 * 判断JOB是否在调度容器中运行
	 * @param jobCode JOB编码
	 * @return 判断结果(true:运行，false:未运行)
	 */
	synchronized public boolean isRunning(final String jobCode) {
		// Checks runJobs, not the scheduled futures, so this can be true while the container flag
		// is false.
		return this.runJobs.containsKey(jobCode);
	}

	/**
	 * 设置调度容器运行的JOB编码(参考用)
	 * @param codeList codeList JOBDto List
	 */
	synchronized public void setRunJobCodes(final Collection<JobDto> codeList) {
		this.runJobs.clear();
		codeList.forEach(jobDto -> this.runJobs.put(jobDto.getCode(), jobDto));
	}

	/**
	 * 取得调度容器运行的JOBDto List(参考用)
	 * @return 调度容器运行的JOB编码
	 */
	synchronized public Collection<JobDto> getRunJobCodes() {
		// Returns an unmodifiable snapshot; later changes to runJobs do not show in it.
		List<JobDto> result = new ArrayList<JobDto>(16);
		result.addAll(this.runJobs.values());
		return Collections.unmodifiableList(result);
	}

	/**
	 * 在交互方式下测试Job
	 * @param jobDto JobDto
	 */
	public void testJob(final JobDto jobDto) {
		// Runs on the caller's thread with a new, unregistered wrapper, so errors come back as
		// SystemException.
		JobWrapper jobWrapper = new JobWrapper(this.appBeanContext, jobDto);
		jobWrapper.executeJob(true);
	}

	/**
	 * 取得JOB
	 * @param jobCode JOB编码
	 * @return JobDto，如果不存在返回null
	 */
	synchronized public JobDto getRunJob(final String jobCode) {
		return this.runJobs.get(jobCode);
	}


	/**
	 * 调度容器是否运行
	 * @return 判断结果(true:运行，false:未运行)
	 */
	synchronized public boolean isRunContainer() {
		return this.isRunContainer;
	}

	/**
	 * 设置调度容器运行状态
	 * @param isRunContainer 调度容器运行状态
	 */
	synchronized public void setRunContainer(final boolean isRunContainer) {
		this.isRunContainer = isRunContainer;
	}

	@Override
	public void destroy() throws Exception {
		removeAll();
	}

	//移除ScheduledFutureWrapper
	private void remove(final JobWrapper jobWrapper) {
		ScheduledFutureWrapper scheduledFutureWrapper = this.scheduledFutureWrappers.remove(jobWrapper);
		if (scheduledFutureWrapper != null) {
			scheduledFutureWrapper.stop();
		}
	}

	private ScheduledFutureWrapper createScheduleCronTask(final CronTask cronTask) {
		// The CronTask trigger is built from the cron string when the CronTask is created, so an
		// invalid expression fails there, before anything is scheduled.
		return new ScheduledFutureWrapper(this.taskScheduler.schedule(cronTask.getRunnable(), cronTask.getTrigger()));
	}

	//增加ScheduledFutureWrapper
	private void add(final CronTask cronTask) {
		if (cronTask != null) {
            JobWrapper jobWrapper = (JobWrapper) cronTask.getRunnable();
            // An equal wrapper (same code) is cancelled first so that two futures never run the
            // same code.
            if (this.scheduledFutureWrappers.containsKey(jobWrapper)) {
            	remove(jobWrapper);
            }
            this.scheduledFutureWrappers.put(jobWrapper, createScheduleCronTask(cronTask));
        }
	}

	//取得JobWrapper
	private JobWrapper getJob(final String jobCode) {
		// Linear scan by code. getCode returns "" for a null code, so a null jobCode never
		// matches.
		JobWrapper result = null;
		for (JobWrapper jobWrapper : this.scheduledFutureWrappers.keySet()) {
			if (jobWrapper.getJobDto().getCode().equals(jobCode)) {
				result = jobWrapper;
				break;
			}
		}
		return result;
	}

}
