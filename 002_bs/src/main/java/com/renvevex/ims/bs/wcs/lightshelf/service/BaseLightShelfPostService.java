/*
 * Template for smart-shelf light requests: the public singleStorelocLight and detailStorelocLight
 * each run beforePost, then a protected Impl hook, then afterPost. beforePost requires
 * swh_dev_code and swhapi_url in params, and afterPost writes the result as JSON to a log keyed by
 * that device code. Subclasses supply the hooks. The default hooks throw a SystemException naming
 * the concrete class and method, so an unoverridden path fails before afterPost runs.
 * singleStorelocLightOffImpl is not called from either public method here.
 */
package com.renvevex.ims.bs.wcs.lightshelf.service;

import com.renvevex.ims.bs.wcs.util.WcsLightShelfLogService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description: 智能货柜亮灯服务基类
 **/
public class BaseLightShelfPostService extends BaseService implements LightShelfPostInterface {
    // ***************************************** protected变量,注入的service类等 ******************************************
    @Autowired
    protected WcsLightShelfLogService wcsLightShelfLogService;


    // ***************************************** 公共方法: 业务方法, 对外接口 **********************************************
    /**
     * 子类应该覆写该方法
     * @Description 单货位亮灯,子类应覆写该方法
     * @param params
    * @return com.renvevex.ims.fa.core.dao.util.DataRow
    */
    protected DataRow singleStorelocLightImpl(DataRow params){
        // Default body fails with a message built from the runtime class name and this method's
        // name, so the error points at the subclass that lacks the override.
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 子类应该覆写该方法
     * @Description 单个货位灭灯,子类应覆写该方法
     * @param params
    * @return com.renvevex.ims.fa.core.dao.util.DataRow
    */
    protected DataRow singleStorelocLightOffImpl(DataRow params){
        // Same failing default as the light-on hook; neither public method in this class calls it,
        // so only subclass code that invokes it reaches this line.
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 子类应该覆写该方法
     * @Description 多个货位亮灯
    * @param params
    * @param dsStoreloc
    * @return com.renvevex.ims.fa.core.dao.util.DataRow 返回格式: ims_core_FA1010101生成的方法结果参数表
    */
    protected DataRow detailStorelocLightImpl(DataRow params, DataTable dsStoreloc){
        // Reached from detailStorelocLight after beforePost; an override receives the whole table
        // of storage locations in one call, not one row at a time.
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * @Description 单货位亮灯
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    @Override
    public DataRow singleStorelocLight(DataRow params) {
        // 接口调用前的统一校验
        beforePost(params);

        // 执行具体的service类实现
        DataRow result = singleStorelocLightImpl(params);
        // 接口调用后的统一处理
        afterPost(params, result);
        return result;
    }

    /**
     * @Description 多货位亮灯服务
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    @Override
    public DataRow detailStorelocLight(DataRow params, DataTable dsStoreloc) {
        // 接口调用前的统一校验
        beforePost(params);

        // 执行具体的service类实现
        DataRow result = detailStorelocLightImpl(params, dsStoreloc);
        // 接口调用后的统一处理
        afterPost(params, result);
        return result;
    }


    //********************************************* 保护方法: 工具方法,返回前端时补充,内部调用时调用等 ********************
    /**
     * @Description 接口调用前校验
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @return void
     */
    protected void beforePost(DataRow params) {
        // 校验通用参数：
        checkHelper.checkParams(params, new String[]{"swh_dev_code", "swhapi_url"}, 3);
    }

    /**
     * 	记录亮灯接口日志信息公共方法
     * @param params 前端查询参数,存放基础校验通过后需要传递到下层的参数
     * @param result ims_core_FA1010101生成的方法结果参数表
     */
    protected void afterPost(DataRow params, DataRow result){
        //设备编码,按设备记录日志
        String swhDevCode = params.getString("swh_dev_code");
        // 记录http信息，记录失败且结果中有错误消息时抛异常
        try {
            // The log uses a new row filled from result, so the exception replacement below
            // changes logData rather than the DataRow handed back to the caller.
            DataRow logData = DataRowImpl.create().addAll(result);
            // A stored Throwable is replaced with its stack-trace text before the row is turned
            // into JSON.
            if (logData.exists("http_client_error_exception") ){
                logData.setString("http_client_error_exception", CoreUtils.throwableToStrackMsg((Throwable) logData.getObject("http_client_error_exception")));
            }
            // The log is written per device: swh_dev_code read above selects where the entry goes.
            wcsLightShelfLogService.writeLog(swhDevCode, CoreUtils.objectToJson(logData));
        }catch (Exception e){
            // A logging failure is rethrown only when the result already carries error_msg, with
            // that message and the logging exception as cause; otherwise the failure is dropped
            // and the result is still returned.
            if(result.exists("error_msg")){
                throw new SystemException(result.getString("error_msg"), e);
            }
        }
    }

    /**
     * 获取服务方法体为空的异常消息
     * @param methodName 方法名称
     * @return 带具体类名与方法名的异常消息
     */
    private String getEmptyMethodErrorMsg(String methodName) {
        // Message bs.msg.1136 is formatted with the text of bs.msg.1137, the runtime class name
        // and the method name, in that order.
        return messageHelper.getAsFormat("bs.msg.1136", new Object[]{
                messageHelper.get("bs.msg.1137"), this.getClass().getName(), methodName});
    }

}
