/*
 * Runs one scheduled job and records each run as a row in ims_job_log. run() skips the job unless
 * its system code is empty or listed by GrantHelper, then fills thread-context attributes for a
 * guest user with the authority check flag set, calls executeJob(false) and resets the context in
 * a finally block. executeJob looks up the Job bean named by the entrance once, caches it, and
 * writes the log row with status, result text and elapsed seconds. Equality and hash come from the
 * JobDto, which compares only the code, so two wrappers with the same code count as one map key.
 */
package com.renvevex.ims.fa.web.scheduler;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.ThreadContextAttributes;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.Job;
import com.renvevex.ims.fa.web.util.ThreadContextHolder;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 功能：Job容器类。
 *
 */
public class JobWrapper implements Runnable {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final AppBeanContext appBeanContext;
	private final JobDto jobDto;
    /**
     * Not final because the Job bean is looked up on the first executeJob call and reused by later
     * runs of this wrapper.
     */
    private Job job;
    private final GrantHelper grantHelper;

	/**
	 * 构造函数
	 * @param appBeanContext AppBeanContext
	 * @param jobDto JobDto
	 */
	public JobWrapper(final AppBeanContext appBeanContext, final JobDto jobDto) {
		this.appBeanContext = appBeanContext;
		this.jobDto = jobDto;
		// Looked up once here; isAvailableSystem reads it on every run.
		this.grantHelper = appBeanContext.getBean(GrantHelper.class);
	}

	@Override
	public void run() {
		// A job whose system is not available does nothing at all, and no log row is written.
		if (isAvailableSystem(this.jobDto.getSystemCode())) {
			ThreadContextAttributes attributes = new ThreadContextAttributes();
			// The attributes object is installed first and then filled in; the finally block
			// clears it so the next task on this thread does not inherit the guest user.
			ThreadContextHolder.setThreadAttributes(attributes, false);
			try {
				attributes.setAttribute("_locale_", Locale.getDefault().toString());
				attributes.setAttribute("_client_type_", "j");
				attributes.setAttribute("_client_address_", "");
				// 获取访客用户
				UserDto userDto = this.appBeanContext.getUserCacheHelper().createGuestUser();
				attributes.setAttribute("_user_", userDto);
				attributes.setAttribute("_ignoreAuthority_check_", "y");
				// The locale starts as the JVM default and is replaced by the guest user's
				// configured locale only when that value is non-empty.
				if (StringUtils.isNotEmpty(userDto.getConfigLocaleCode())) {
					attributes.setAttribute("_locale_", userDto.getConfigLocaleCode());
				}
				executeJob(false);
			} finally {
				ThreadContextHolder.resetAttributes();
			}
		}
	}

	/**
	 * 执行Job
	 * @param interactive 是否交互执行(true:是,false:否)
	 */
	public void executeJob(final boolean interactive) {
		DataRow logRow = new DataRowImpl();
        try {
        	// 准备数据
    		logRow.setString("log_code", this.appBeanContext.getUuidHelper().next());
    		logRow.setString("job_code", this.jobDto.getCode());
    		logRow.setDate("start_time", this.appBeanContext.getMasterDaoHelper().getServerDateTime());
    		logRow.setString("node_name", this.appBeanContext.getClusterHelper().getLocalNode().getNodeName());
    		// Status starts as "a"; it becomes "s" when the job reports errors and "e" when an
    		// exception reaches the catch block.
    		logRow.setString("job_excute_st", "a");
    		// 执行Job
    		if ("webapi".equals(this.jobDto.getImplType())) {
    			DataRow params = new DataRowImpl();
    			params.setString("job_code", getJobDto().getCode());
    			params.setString("job_impl_type", getJobDto().getImplType());
    			throw new SystemException(this.appBeanContext.getCheckHelper().getColumnStatNotOptMsg(params, "job_code", "job_impl_type"));
    		} else {// BEAN执行方式
    			if (this.job == null) {
    				// A missing bean name raises NoSuchBeanDefinitionException, which the
    				// interactive path turns into message sys.msg.0324 naming the entrance.
    				this.job = (Job) this.appBeanContext.getBean(this.jobDto.getEntrance());
    			}
				DataRow resultRow = this.job.execute();
				// Only a positive total_error_count changes the status. The message is cut to the
				// column size, so with a size of 200 a 500-character message keeps its first 200
				// characters. With no error count, status stays "a" and job_result is left unset.
				if (resultRow.exists("total_error_count") && resultRow.getInt("total_error_count") > 0) {
					logRow.setString("job_excute_st", "s");
					if (resultRow.existsAndNotEmpty("result_message")) {
						logRow.setString("job_result", StringUtils.left(resultRow.getString("result_message"), CoreColumnDescDef.JOB_RESULT.getSize()));
					}
				}
    		}
    		setUseTimes(logRow);
    		this.appBeanContext.getMasterDaoHelper().insertTable("ims_job_log", logRow);
        } catch (Exception ex) {
        	// Interactive runs rethrow and write no log row, so the caller sees the error
        	// directly.
        	if (interactive) {
    			if (ex instanceof NoSuchBeanDefinitionException) {
    				throw new SystemException(this.appBeanContext.getMessageHelper().getAsFormat("sys.msg.0324", new Object[]{getJobDto().getEntrance()}));
    			}
        		throw new SystemException(ex.getMessage(), ex);
        	}
            // Scheduled runs do not propagate the error; it is logged and stored as status "e"
            // with the truncated exception message.
            logger.error(ex.getMessage(), ex);
    		logRow.setString("job_excute_st", "e");
    		logRow.setString("job_result", StringUtils.left(ex.getMessage(), CoreColumnDescDef.JOB_RESULT.getSize()));
    		setUseTimes(logRow);
    		this.appBeanContext.getMasterDaoHelper().insertTable("ims_job_log", logRow);
        }
	}

	/**
	 * 取得JobDto
	 * @return JobDto
	 */
	public JobDto getJobDto() {
		return this.jobDto;
	}

	@Override
	public boolean equals(final Object otherObject) {
        if (this == otherObject) {
        	return true;
        }
        if (otherObject == null || getClass() != otherObject.getClass()) {
        	return false;
        }
        JobWrapper that = (JobWrapper) otherObject;
        return Objects.equals(this.jobDto, that.jobDto);
	}

	@Override
	public int hashCode() {
		return this.jobDto.hashCode();
	}

	//处理执行用时
	private void setUseTimes(final DataRow dataRow) {
		// End time is also published as the _context_date_time_ request attribute.
		dataRow.setDate("end_time", this.appBeanContext.getMasterDaoHelper().getServerDateTime(true));
		this.appBeanContext.getRequestHelper().setAttribute("_context_date_time_", dataRow.getDate("end_time"));
		long useTimes = dataRow.getDate("end_time").getTime() - dataRow.getDate("start_time").getTime();
		// Milliseconds are truncated to whole seconds with a floor of 1: 2500 ms gives 2, and 400
		// ms gives 0, which is raised to 1.
		useTimes = useTimes/1000;
		useTimes = useTimes >= 1 ? useTimes : 1;
		dataRow.setLong("use_times", useTimes);
	}

	// 判断是否有效的系统
	private boolean isAvailableSystem(final String systemCode) {
        // An empty system code means the job is not tied to a system and always runs.
        if (StringUtils.isEmpty(systemCode)) {
			return true;
		}
		Collection<String> systemList = this.grantHelper.availableSystems();
		return systemList.contains(systemCode);
	}
}
