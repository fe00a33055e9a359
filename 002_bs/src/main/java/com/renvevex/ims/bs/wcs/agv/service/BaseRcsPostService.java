/*
 * Defines the common path for requests to the robot control system: each public operation runs
 * beforePost, then a protected hook named after it with an Impl suffix, then afterPost, and
 * returns the hook's result. A subclass overrides the hooks for the operations it handles; a hook
 * left as it is here throws a SystemException naming the concrete class and the method. beforePost
 * delegates to rcsPostImplFactory, and afterPost turns the hook's result row into an AGV API log
 * record and then passes the result to WcsUtils.throwWcsException. The injected helpers are
 * protected so subclasses can use them when building results and messages.
 */
package com.renvevex.ims.bs.wcs.agv.service;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * 提供发送请求到RCS的顶层抽象服务类，主要定义请求类型和模板，子类实现具体细节
 * @Title BaseRcsPostService
 */
public class BaseRcsPostService extends BaseService implements RcsPostInterface
{
    /**
     * Created from getClass(), so entries are logged under the concrete subclass name rather than
     * this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected ColumnMapHelper     columnMapHelper;

    @Autowired
    protected BsService           bsService;

    @Autowired
    protected BsAgvCommonService  bsAgvCommonService;

    @Autowired
    protected RcsPostCheckService rcsPostImplFactory;

    /**
     * 创建RCS任务
     * @param params 参数值
     * @see RcsPostInterface#createRcsTask(DataRow)
     */
    @Override
    public DataRow createRcsTask(DataRow params) {
        // The order matters: the common checks run before the hook; if the hook throws, afterPost
        // is skipped and nothing is logged; and afterPost can still throw after logging. A result
        // that reaches the caller has therefore been logged and has passed
        // WcsUtils.throwWcsException without an exception.
        beforePost(params);
        DataRow result = createRcsTaskImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 继续RCS任务
     * @param params 参数值
     * @see RcsPostInterface#continueRcsTask(DataRow)
     */
    @Override
    public DataRow continueRcsTask(DataRow params) {
        beforePost(params);
        DataRow result = continueRcsTaskImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 取消RCS系统任务
     * @param params 参数值
     * @see RcsPostInterface#cancelRcsTask(DataRow)
     */
    @Override
    public DataRow cancelRcsTask(DataRow params) {
        beforePost(params);
        DataRow result = cancelRcsTaskImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 机器人暂停
     * @param params 参数值
     * @see RcsPostInterface#stopRcsRobot(DataRow)
     */
    @Override
    public DataRow stopRcsRobot(DataRow params) {
        beforePost(params);
        DataRow result = stopRcsRobotImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 机器人恢复
     * @param params 参数值
     * @see RcsPostInterface#recoverRcsRobot(DataRow)
     */
    @Override
    public DataRow recoverRcsRobot(DataRow params) {
        beforePost(params);
        DataRow result = recoverRcsRobotImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 绑定托盘和点位
     * @param params 参数值
     * @see RcsPostInterface#bindRcsPackLpnPoint(DataRow)
     */
    @Override
    public DataRow bindRcsPackLpnPoint(DataRow params) {
        beforePost(params);
        DataRow result = bindRcsPackLpnPointImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 托盘点位解绑
     * @param params 参数值
     * @see RcsPostInterface#unbindRcsPackLpnPoint(DataRow)
     */
    @Override
    public DataRow unbindRcsPackLpnPoint(DataRow params) {
        beforePost(params);
        DataRow result = unbindRcsPackLpnPointImpl(params);
        afterPost(params, result);
        return result;
    }

    /**
     * 创建RCS的任务
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow createRcsTaskImpl(DataRow params) {
        // This is the default for a subclass that does not override this hook; the message names
        // the concrete class and this method, so the log shows which subclass and hook were
        // called.
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 继续RCS任务
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow continueRcsTaskImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 取消指定RCS任务
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow cancelRcsTaskImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 机器人暂停
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow stopRcsRobotImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 机器人恢复
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow recoverRcsRobotImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 绑定托盘和点位
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow bindRcsPackLpnPointImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 托盘点位解绑
     * @param params 参数值
     * @return {@link DataRow}
     */
    protected DataRow unbindRcsPackLpnPointImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 子类调用接口之前的前置判断
     * @param params 参数值
     */
    protected void beforePost(DataRow params) {
        // The shared checks in rcsPostImplFactory run on the same params row that the hook then
        // receives, before any hook code executes.
        rcsPostImplFactory.rcsPostCommonValidate(params);
    }

    /**
     * 请求接口之后的后置操作，包括接口请求数据的记录和失败请求的异常抛出（若有）
     * @param params 参数值
     * @param result 接口调用返回的结果{@link DataRow}
     */
    protected void afterPost(DataRow params, DataRow result) {
        // Both rows are passed to checkHelper.checkParams with the exact keys that the rest of
        // this method reads from them, before any logging or insert.
        this.checkHelper.checkParams(params, new String[] {"rcs_type", "agv_type", "agv_api_type"}, 3L);
        this.checkHelper.checkParams(result, new String[] {"request_url", "request_data", "resp_time_cost", "http_status_code", "result_status"},
                3L);
        // 记录日志
        logger.info("AGV接口日志：{}", result);

        // Only an exact 200 counts as success: a 201 or 204 gives resp_status 2, just as a 500
        // does.
        int httpStatusCode = result.getInt("http_status_code");
        int respStatus = 0;
        if (httpStatusCode == HttpStatus.OK.value()) {
            respStatus = 1;
        } else {
            respStatus = 2;
        }

        // The log row is assembled in order: fixed fields, then the three type keys from params
        // and four HTTP keys from result, then optional business and result keys, and finally the
        // pallet override below.
        DataRow apiLogParams = new DataRowImpl();
        apiLogParams.setInt("initiator_type", 1); // 请求发起方类型
        apiLogParams.setInt("resp_status", respStatus); // 接口响应状态：1-成功，2-失败

        // 基本信息
        apiLogParams.addAll(params, new String[] {"rcs_type", "agv_type", "agv_api_type"});
        // http返回信息
        apiLogParams.addAll(result, new String[] {"request_url", "request_data", "resp_time_cost", "result_status"});

        // 业务信息：非空时填入
        BsUtils.copyNotBlankValue(params, apiLogParams, new String[] {"org_code", "rcs_task_code", "main_lpn", "rt_robot_code"});
        // 结果信息
        BsUtils.copyNotBlankValue(result, apiLogParams, new String[] {"response_data", "client_ip", "request_url", "result_msg"});

        // When pack_lpn is present and not empty, it overrides the main_lpn copied from params
        // above: with main_lpn A and pack_lpn B the log stores B, and with an empty pack_lpn it
        // keeps A.
        if (params.existsAndNotEmpty("pack_lpn")) {
            apiLogParams.setObject("main_lpn", params.getObject("pack_lpn"));
        }

        // The insert happens before the exception check, so it is attempted for failing calls as
        // well as successful ones.
        bsAgvCommonService.insertAgvApiLog(apiLogParams);
        // This is the last step, so any exception raised here surfaces from the public method
        // after logging; when it returns normally, the hook's result goes back to the caller
        // unchanged.
        WcsUtils.throwWcsException(result);
    }

    /**
     * Uses getClass(), so the message names the concrete subclass; the method name is supplied by
     * WcsUtils.getCurrentMethodName, which is called inside each default hook.
     */
    private String getEmptyMethodErrorMsg(String methodName) {
        return this.messageHelper.getAsFormat("bs.msg.1136",
                new Object[] {this.messageHelper.getColumn("rcs_type"), this.getClass().getName(), methodName});
    }

}
