/*
 * Manages scheduled job definitions and controls their running state across the cluster. Start,
 * stop and refresh requests are posted as ims_job events through EventHelper, and the current
 * running state and node are read back through ScheduledHelper. startJob and afterSelect wait 500
 * ms after posting before they read that state back. Each start, stop and test action writes an
 * entry through masterDaoHelper.insertImsLog. The job's localized name is kept as an ims_message
 * row, handled by a sub-model that shares the job_name_key. beforeUpdateRow refuses to change or
 * delete a job the scheduler still holds. It also checks that a bean-type job names an existing
 * bean.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.scheduler.JobDto;
import com.renvevex.ims.fa.web.scheduler.ScheduledHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 作业的服务
 * 
 *
 */
@DataModel("system/imsJob")
public class ImsJobModel extends MasterDataModel {

    // 调度管理的帮助类
    @Autowired
    private ScheduledHelper  scheduledHelper;
    // 事件的帮助类
    @Autowired
    private EventHelper      eventHelper;
    // 集群的帮助类
    @Autowired
    private ClusterHelper    clusterHelper;
    // SQL转换器的帮助类
    @Autowired
    private SqlConvertHelper sqlConvertHelper;
    // 格式化帮助类
    @Autowired
    private FormatHelper     formatHelper;

    /**
     * The select is built by a provider lambda rather than as a fixed string, and both locale
     * joins bind :current_locale_code.
     */
    public ImsJobModel() {
        // model的定义
        setModelCode("ims_job");
        // select语句定义
        setBaseSelectSqlProvider(dataRow -> {
            // select语句定义
            final StringBuilder selectSql = new StringBuilder();
            selectSql.append("select ims_job.*,\n");
            // node_name starts as an empty literal. afterSelect overwrites it for running jobs, so
            // stopped jobs show an empty node name.
            selectSql.append("ims_message.msg_value as job_name, N'' as node_name,\n");
            selectSql.append("vt_system.system_name,\n");
            selectSql.append("vi_created_name.created_name,\n");
            selectSql.append("vi_updated_name.updated_name\n");
            selectSql.append("from ims_job\n");
            selectSql.append("left join vi_created_name on ims_job.created_by=vi_created_name.user_code\n");
            selectSql.append("left join vi_updated_name on ims_job.updated_by=vi_updated_name.user_code\n");
            // The locale condition is part of the left join, so a job with no message in the
            // current locale still appears, with a null job_name.
            selectSql.append("left join ims_message on ims_job.job_name_key = ims_message.msg_key \n");
            selectSql.append("and ims_message.locale_code =:current_locale_code\n");
            // System names are localized in a derived table, vt_system, so the system's own
            // message join doesn't clash with the job's ims_message join.
            selectSql.append("left join (\n");
            selectSql.append("select system_code,ims_message.msg_value as system_name from ims_system\n");
            selectSql.append("left join ims_message on ims_system.system_name_key = ims_message.msg_key\n");
            selectSql.append("and ims_message.locale_code =:current_locale_code\n");
            selectSql.append(") vt_system\n");
            selectSql.append("on ims_job.system_code=vt_system.system_code\n");
            return selectSql.toString();
        });
        // 设置不进行机构权限检查
        setCheckOrgAuthority("n");

        // 缺省值提供者
        setDefaultValueProvider(values -> {
            // 有效标志
            values.setString("is_valid", "y");
            // 作业实现类型
            values.setString("job_impl_type", "y");
            // 预置标志
            values.setString("is_preset", "n");
            // 作业状态->已停止
            values.setString("job_status", "s");
            // 作业实现类型->Bean
            values.setString("job_impl_type", "bean");
        });
        // set the update where columns
        setUpdateWhereColumns(new String[] { "job_impl_type" });
        // 更新时的相关者存在性的校验
        // 系统编号
        addVerificationRule(new UpdateRelationVerificationRule("system_code", "ims_system",
                CoreUtils.bitOr(9L)));

        // message子模型
        final SubDataModel messageModel = new SubDataModel("ims_message");
        final StringBuilder messageSelectSql = new StringBuilder();
        // The sub-model loads the message rows whose key equals the job's job_name_key, the same
        // key the main select uses to resolve job_name.
        messageSelectSql.append("select * from ims_message where msg_key=:job_name_key");
        messageModel.setBaseSelectSql(messageSelectSql.toString());
        // message子模型的缺省值提供者
        messageModel.setDefaultValueProvider(values -> {
            // 有效标志
            values.setString("is_valid", "y");
            // 预置标志
            values.setString("is_preset", "n");
            // 修改标志
            values.setString("is_modified", "y");
            // 消息类型->数据库校验
            values.setString("msg_type", "v");
        });
        add(messageModel);
    }

    /**
     * 中止作业
     * 
     * @param params
     *            参数
     * @return 返回值
     */
    @ResponseBody
    @RequestMapping(value = "/stopJob", method = RequestMethod.POST)
    public DataRow stopJob(@RequestBody final Params params) {
        // 作业编号的检查
        checkHelper.checkParams(params, "job_code", 3L);
        // 返回值
        final DataRow result = new DataRowImpl();
        // 判断作业是否在运行
        if (scheduledHelper.isRunning(params.getString("job_code"))) {
            // 组织事件的参数
            final Params eventData = Params.create();
            // 事件消息->作业管理
            eventData.setString("event_type", "ims_job");
            // 事件子类型->停止作业
            eventData.setString("sub_type", "stop");
            // 事件消息数据->作业编号->作业停止
            eventData.setString("job_code", params.getString("job_code"));
            // 发送message
            eventHelper.post(eventData);

            // 作业编号
            result.setString("job_code", params.getString("job_code"));
            // 作业状态->已停止
            result.setString("job_status", "s");

            // 日志数据
            final DataRow logRow = DataRowImpl.create();
            // The log records a status change from "r" to "s" under the job code. logData goes
            // into log_data as a nested row.
            final DataRow logData = DataRowImpl.create();
            // 类型->更新
            logRow.setString("log_type", "m");
            // 单据编号
            logRow.setString("doc_code", params.getString("job_code"));
            // 备注
            logRow.setString("remark", "Action: stop");
            // job_code
            logData.setString("job_code", params.getString("job_code"));
            // job_status
            logData.setString("job_status", "s");
            // old_job_status
            logData.setString("old_job_status", "r");
            // 更新数据
            logRow.setObject("log_data", logData);
            // 插入操作日志
            masterDaoHelper.insertImsLog(logRow);
        } else {
            // 作业未在运行
            params.setString("job_status", "s");
            // 报告消息
            final String msg = checkHelper.getColumnStatNotOptMsg(params, "job_code", "job_status");
            // When the job isn't running, job_status is set to "s" on params before the message is
            // built, so the error reports the job as already stopped. Nothing is posted and
            // nothing is logged.
            throw new SystemException(msg);
        }
        // 返回值
        return result;
    }

    /**
     * 开始作业
     * 
     * @param params
     *            参数
     * @return 返回值
     */
    @ResponseBody
    @RequestMapping(value = "/startJob", method = RequestMethod.POST)
    public DataRow startJob(@RequestBody final Params params) {
        // 作业编号的检查
        checkHelper.checkParams(params, "job_code", 3L);
        // 返回值
        final DataRow result = new DataRowImpl();
        // 判断作业是否在运行
        if (scheduledHelper.isRunning(params.getString("job_code"))) {
            // 作业状态->运行
            params.setString("job_status", "r");
            // 报告消息
            final String msg = checkHelper.getColumnStatNotOptMsg(params, "job_code", "job_status");
            // Starting a job that is already running is refused. job_status "r" is placed in
            // params so the message names the running state.
            throw new SystemException(msg);
        } else {
            // 数据检查
            final DataRow dataRow = checkHelper.checkData("ims_job", params, 9L);

            // 组织事件的参数
            final Params eventData = Params.create();
            // 事件消息->作业管理
            eventData.setString("event_type", "ims_job");
            // 事件子类型->开始作业
            eventData.setString("sub_type", "start");
            // 事件消息数据->作业编号->数据检查结果
            eventData.setString("job_code", dataRow.getString("job_code"));
            // The event carries the job's stored fields, taken from the row returned by checkData,
            // rather than whatever the request supplied.
            eventData.setString("job_status", dataRow.getString("job_status"));
            eventData.setString("job_cron", dataRow.getString("job_cron"));
            eventData.setString("job_impl_type", dataRow.getString("job_impl_type"));
            eventData.setString("job_entrance", dataRow.getString("job_entrance"));
            eventData.setString("job_option", dataRow.getString("job_option"));
            eventData.setString("system_code", dataRow.getString("system_code"));
            eventData.setString("remark", dataRow.getString("remark"));
            // 发送message
            eventHelper.post(eventData);
            // The pause gives the nodes time to handle the start event before getRunJob is called.
            // If the sleep is interrupted, the method simply carries on without waiting the full
            // 500 ms.
            try {
                // 休眠500ms等待节点更新完成
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (final InterruptedException e) {
                // ignore
            }
            // 作业编号
            result.setString("job_code", params.getString("job_code"));
            // 作业状态->运行
            result.setString("job_status", "r");
            // 获取该作业的信息
            final JobDto jobDto = scheduledHelper.getRunJob(dataRow.getString("job_code"));
            // If no node has picked the job up yet, node_name is left out, but the result still
            // reports status "r".
            if (jobDto != null) {
                // 节点名称
                result.setString("node_name", jobDto.getNodeName());
            }

            // 日志数据
            final DataRow logRow = DataRowImpl.create();
            // The start log mirrors the stop log with the statuses reversed, old "s" and new "r".
            final DataRow logData = DataRowImpl.create();
            // 类型->更新
            logRow.setString("log_type", "m");
            // 单据编号
            logRow.setString("doc_code", dataRow.getString("job_code"));
            // 备注
            logRow.setString("remark", "Action: start");
            // job_code
            logData.setString("job_code", dataRow.getString("job_code"));
            // job_status
            logData.setString("job_status", "r");
            // old_job_status
            logData.setString("old_job_status", "s");
            // 更新数据
            logRow.setObject("log_data", logData);
            // 插入操作日志
            masterDaoHelper.insertImsLog(logRow);
        }
        // 返回值
        return result;
    }

    /**
     * 测试作业
     * 
     * @param params
     *            参数
     * @return 返回值
     */
    @ResponseBody
    @RequestMapping(value = "/testJob", method = RequestMethod.POST)
    public DataRow testJob(@RequestBody final Params params) {
        // 作业编号
        checkHelper.checkParams(params, "job_code", 3L);
        // 返回值
        final DataRow result = new DataRowImpl();
        // 数据检查
        final DataRow dataRow = checkHelper.checkData("ims_job", params, 1L);
        // 实现实例
        checkHelper.checkDataRow(dataRow, "job_entrance", 3L);
        // 作业测试
        final JobDto jobDto = new JobDto();
        // The JobDto is filled from the stored row, and job_entrance was checked just above,
        // before it is handed to scheduledHelper.testJob. No event is posted and no job status
        // changes. The log row for a test has no log_data.
        jobDto.setCode(dataRow.getString("job_code"));
        jobDto.setStatus(dataRow.getString("job_status"));
        jobDto.setCron(dataRow.getString("job_cron"));
        jobDto.setImplType(dataRow.getString("job_impl_type"));
        jobDto.setEntrance(dataRow.getString("job_entrance"));
        jobDto.setOption(dataRow.getString("job_option"));
        jobDto.setSystemCode(dataRow.getString("system_code"));
        jobDto.setRemark(dataRow.getString("remark"));
        scheduledHelper.testJob(jobDto);

        // 日志数据
        final DataRow logRow = DataRowImpl.create();
        // 类型->更新
        logRow.setString("log_type", "m");
        // 单据编号
        logRow.setString("doc_code", dataRow.getString("job_code"));
        // 备注
        logRow.setString("remark", "Action: test");
        // 插入操作日志
        masterDaoHelper.insertImsLog(logRow);
        // 返回值
        return result;
    }

    /**
     * Every select posts a refresh event, waits 500 ms, and then overlays live state onto the
     * rows. A row whose job is running gets job_status "r" and its node name. Other rows keep
     * their stored status.
     */
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // 组织事件的参数
        final Params eventData = Params.create();
        // 事件消息->作业管理
        eventData.setString("event_type", "ims_job");
        // 事件子类型->刷新作业
        eventData.setString("sub_type", "refresh");
        // 发送message
        eventHelper.post(eventData);
        try {
            // 休眠500ms等待节点更新完成
            TimeUnit.MILLISECONDS.sleep(500L);
        } catch (final InterruptedException e) {
            // ignore
        }

        // 刷新作业信息
        dataTable.forEach(row -> {
            // Rows that lack a job_code column are left untouched.
            if (row.exists("job_code")) {
                // 获取该作业的信息
                final JobDto jobDto = scheduledHelper.getRunJob(row.getString("job_code"));
                if (jobDto != null) {
                    // 作业状态
                    row.setString("job_status", "r");
                    // 节点名称
                    row.setString("node_name", jobDto.getNodeName());
                }
            }
        });
        // In "complete" select mode, only the first row gets its ten upcoming run times, and only
        // when the table has at least one row.
        if ("complete".equals(selectParams.getSelectModel()) && dataTable.isNotEmpty()) {
            // 全选择模式，设置10次执行计划
            final DataRow dataRow = dataTable.get(0);
            // 作业10次执行计划
            final DataRow srcRow = internalGetJob10Plans(dataRow);
            // Only the plan list is copied onto the row. The helper's other output is discarded.
            dataRow.setObject("job_10_plans", srcRow.getObject("job_10_plans"));
        }
    }

    /**
     * 作业10次执行计划
     * 
     * @param params
     *            参数
     * @return 返回值
     */
    @ResponseBody
    @RequestMapping(value = "/getJob10Plans", method = RequestMethod.POST)
    public DataRow getJob10Plans(@RequestBody final Params params) {
        // 作业10次执行计划
        return internalGetJob10Plans(params);
    }

    /**
     * Runs before each row update. It refuses an update or delete of a job the scheduler still
     * holds, and for inserts and updates it checks that a bean-type entrance names a registered
     * bean.
     */
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The checks run only for rows of this model, not for rows of the ims_message sub-model.
        if (event.getModel() == this) {
            // 更新或者删除时的状态检查
            final boolean isUpdateOrDelete = "update".equals(event.getUpdateType())
                    || "delete".equals(event.getUpdateType());
            // The scheduler is looked up by old_job_code, the code the row had before the edit. An
            // insert is never blocked here.
            if (isUpdateOrDelete && scheduledHelper.exists(event.getCurrentRow().getString("old_job_code"))) {
                // 检测到作业正在运行，不允许进行此操作。
                final DataRow dataRow = new DataRowImpl();
                // 作业编号
                dataRow.setString("job_code", event.getCurrentRow().getString("old_job_code"));
                // 作业状态->运行
                dataRow.setString("job_status", "r");
                // 报告消息
                final String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "job_code", "job_status");
                throw new SystemException(msg);
            }
            // 更新bean的存在性的校验
            final boolean isUpdateOrInsert = "update".equals(event.getUpdateType())
                    || "insert".equals(event.getUpdateType());
            // The bean check runs only when job_entrance is present and non-empty on an insert or
            // update.
            if (isUpdateOrInsert && event.getCurrentRow().existsAndNotEmpty("job_entrance")) {
                // 作业实现类型
                final String jobImplType = DataRowUtils.getStringOrOld(event.getCurrentRow(), "job_impl_type");
                // Only the "bean" implementation type is checked against the container. For other
                // types the entrance value is accepted as given.
                if (StringUtils.isNotEmpty(jobImplType) && "bean".equals(jobImplType)) {
                    // Bean名称
                    final String beanName = event.getCurrentRow().getString("job_entrance");
                    // Spring's getBean throws NoSuchBeanDefinitionException when no bean has that
                    // name. That exception is turned into a SystemException whose message carries
                    // the bean name.
                    try {
                        // 确认Bean是否存在于容器
                        appBeanContext.getBean(beanName);
                    } catch (final NoSuchBeanDefinitionException ex) {
                        // 未取得Bean:{0}。
                        throw new SystemException(messageHelper.getAsFormat("sys.msg.0377", new Object[] { beanName }));
                    }
                }
            }
        }
    }

    /**
     * 作业10次执行计划
     * 
     * @param params
     *            参数
     * @return 返回值
     */
    private DataRow internalGetJob10Plans(final DataRow params) {
        // cron表达式的检查
        checkHelper.checkParams(params, "job_cron", 1L);
        // 返回值
        final DataRow dataRow = DataRowImpl.create();
        // 输出数据
        final Collection<String> plans = new ArrayList<>(16);
        // cron的取得
        final String cronExp = params.getString("job_cron");
        // An empty or missing cron expression yields an empty plan list rather than an error.
        if (StringUtils.isNotEmpty(cronExp)) {
            try {
                // CronSequenceGenerator
                final CronSequenceGenerator generator = new CronSequenceGenerator(cronExp);
                // The first run time is the first match strictly after now, and each later one
                // follows the previous. For example, "0 0 * * * *" evaluated at 10:15 gives 11:00,
                // 12:00 and so on up to 20:00.
                Date nextTime = generator.next(new Date());
                // The loop runs exactly ten times, so a valid expression always gives ten entries.
                for (int i = 1; i <= 10; i++) {
                    // 10次执行计划的添加
                    plans.add(formatHelper.formatDateTime(nextTime));
                    nextTime = generator.next(nextTime);
                }
            } catch (final Exception ex) {
                // The failure is logged and one localized error text is added to the list. If the
                // constructor rejects the expression, the list holds only that text.
                logger.error(ex.getMessage(), ex);
                // cron translate error：{0}
                plans.add(messageHelper.getAsFormat("common.ui.cron.error", new Object[] { ex.getMessage() }));
            }
        }
        // 添加输出参数
        dataRow.setObject("job_10_plans", plans);
        // 返回值
        return dataRow;
    }
}
