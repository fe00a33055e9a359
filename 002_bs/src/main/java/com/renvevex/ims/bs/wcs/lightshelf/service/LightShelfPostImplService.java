/*
 * Front service for smart-shelf light requests: it checks the organisation, device and colour
 * data, then passes each call to the implementation chosen by device brand. Single-location calls
 * go through singleStorelocLight, and light-off sets is_light_off to "y" and reuses that path.
 * Multi-location calls group rows by swh_dev_code and call the implementation once per device.
 * checkSwhDevCode merges the bs_swh_dev row into the parameters, supplying the swh_dmd_brand and
 * swh_dmd_code that getLightShelfPostImpl and the light-off colour lookup read, so it must run
 * before them. Every result passes through WcsUtils.throwWcsException before it is returned.
 */
package com.renvevex.ims.bs.wcs.lightshelf.service;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.lightshelf.hofon.service.HofonLightShelfPostImplService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description: 智能货柜亮灯服务
 */
public class LightShelfPostImplService extends BaseLightShelfPostService {
    //************************************************ public变量,常量参数等******************************************
    // 是否灭灯
    public static final String IS_LIGHT_OFF = "is_light_off";


    // ***************************************** protected变量,注入的service类等 ******************************************
    @Autowired
    protected AppBeanContext appBeanContext;

    /**
     * Turns swh_dmd_brand, swh_dmd_type and swh_colour_cls codes into display names for the error
     * messages built below.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Extension hook: it runs custom checks before any light call and supplies the implementation
     * when swh_dmd_brand is 0.
     */
    @Autowired
    protected BsServiceIntercept bsServiceIntercept;


    // ***************************************** 公共方法: 业务方法, 对外接口 **********************************************
    /**
     * @Description. 单货位亮灯服务
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    @Override
    public DataRow singleStorelocLight(DataRow params) {
        // 校验通用参数：
        checkHelper.checkParams(params, new String[]{"org_code","swh_dev_code","storeloc_code"}, 3);
        // 校验数据是否存在
        checkSwhDevCode(params);

        // Light-off applies only when is_light_off is present, non-empty and exactly "y"; any
        // other value, including "Y", means light-on, which then requires the caller to send
        // swh_colour_code.
        boolean isLightOff = params.existsAndNotEmpty(IS_LIGHT_OFF) && "y".equals(params.getString(IS_LIGHT_OFF));
        if (isLightOff) {
            // 获取灭灯颜色代码
            DataRow drLightOffColor = getLightOffColourCodeBySwhDmdCode(params);
            // 设置灭灯颜色代码
            params.setString("swh_colour_code", drLightOffColor.getString("swh_colour_code"));
        }else {
            // 校验通用参数：
            checkHelper.checkParams(params, new String[]{"swh_colour_code"}, 3);
        }

        //调用自定义接口方法
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.checkStorelocBeforeLightShelfPost(params, new DataTable()));

        // params now holds the device row from checkSwhDevCode, so the implementation is chosen by
        // that device's swh_dmd_brand.
        DataRow result = getLightShelfPostImpl(params).singleStorelocLight(params);
        // 处理内部逻辑错误
        WcsUtils.throwWcsException(result);
        return result;
    }


    /**
     * @Description. 单货位灭灯
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    public DataRow singleStorelocLightOff(DataRow params) {
        // 设置灭灯标识为是
        params.setString(IS_LIGHT_OFF, "y");
        // Mutates the caller's params: is_light_off stays "y" after return, and swh_colour_code is
        // overwritten with the model's light-off colour.
        return singleStorelocLight(params);
    }

    /**
     * @Description. 多个货位亮灯
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @param dsStoreloc 货位数据
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    @Override
    public DataRow detailStorelocLight(DataRow params, DataTable dsStoreloc){
        // 校验通用参数：
        checkHelper.checkParams(params, new String[]{"org_code"}, 3);
        // 校验组织是否存在
        checkHelper.checkData("ims_org", params, 9);

        // Collects results from every device group; a key returned by a later group overwrites the
        // same key from an earlier one.
        DataRow result = new DataRowImpl();

        boolean isLightOff = params.existsAndNotEmpty(IS_LIGHT_OFF) && "y".equals(params.getString(IS_LIGHT_OFF));
        // 按swh_dev_code分组
        Map<String, List<DataRowImpl>> swhDevGroup = dsStoreloc.stream().collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_dev_code")));
        // One working row is reused for all groups; each iteration sets swh_dev_code and merges
        // that device's record over it.
        DataRow apiParams = new DataRowImpl();
        apiParams.addAll(params);

        //调用自定义接口方法
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.checkStorelocBeforeLightShelfPost(params, dsStoreloc));

        //错误消息
        StringBuilder errorBuilder = new StringBuilder();

        // groupingBy builds a HashMap, so devices are called in map order, not table order. A
        // failed check or exception in one group stops the remaining groups after earlier groups
        // have already been sent.
        swhDevGroup.forEach((swhDevCode, swhStorelocList) -> {
            apiParams.setString("swh_dev_code", swhDevCode);
            // 校验数据是否存在
            checkSwhDevCode(apiParams);

            // Builds a per-device table with the same columns as dsStoreloc, holding only this
            // device's rows.
            DataTable swhStorelocGroup = new DataTable();
            swhStorelocGroup.assignedColumnAttribute(dsStoreloc);
            swhStorelocGroup.addRows(swhStorelocList);

            // The light-off colour is looked up for this device's model and written into params,
            // not apiParams, so the row loop below reads the current device's value.
            if(isLightOff){
                // 获取灭灯颜色代码
                DataRow drLightOffColor = getLightOffColourCodeBySwhDmdCode(apiParams);
                // 设置灭灯颜色代码
                params.setString("swh_colour_code", drLightOffColor.getString("swh_colour_code"));
            }

            //级联设备颜色代码
            swhStorelocGroup.forEach(drStoreloc -> {
                // Light-off forces the model's light-off colour onto every row. Light-on keeps a
                // row's own colour and fills only blank ones from params: rows with colours A and
                // empty, with params colour B, end up as A and B.
                if(isLightOff){
                    drStoreloc.setString("swh_colour_code", params.getString("swh_colour_code"));
                }else if(drStoreloc.notExistsOrIsEmpty("swh_colour_code")){
                    drStoreloc.setString("swh_colour_code", params.getString("swh_colour_code"));
                }
            });

            // apiParams carries the current device's brand fields, so each group may go to a
            // different implementation.
            DataRow apiResult = getLightShelfPostImpl(apiParams).detailStorelocLight(apiParams, swhStorelocGroup);

            //结果信息
            result.addAll(apiResult);

            // 结果状态不为成功(1)时记录错误消息
            if(apiResult.exists("result_status") && 1 != apiResult.getInt("result_status")){
                // Each failing group adds its result_msg on its own line; a result without
                // result_status counts as success here.
                errorBuilder.append(apiResult.getString("result_msg")).append("\n");
            }
        });

        // Any failed group marks the combined result with status 2 and the joined messages, even
        // if other groups succeeded; two failures out of three give two lines in error_msg.
        if(errorBuilder.length() > 0){
            result.setString("error_msg", errorBuilder.toString());
            result.setInt("result_status", 2);
        }

        // 处理内部逻辑错误
        WcsUtils.throwWcsException(result);
        return result;
    }

    //********************************************* 保护方法: 工具方法,返回前端时补充,内部调用时调用等 ********************/

    protected LightShelfPostInterface getLightShelfPostImpl(DataRow params) {
        // 校验通用参数：
        checkHelper.checkParams(params, new String[]{"swh_dmd_brand","swh_dmd_type"}, 3);

        // 检查是否期望值
        checkHelper.checkStat(params,"swh_dev_code", "swh_dmd_type", 1);
        // The brand code picks the implementation: 2 uses the HofonLightShelfPostImplService bean,
        // 0 asks bsServiceIntercept, and any other value fails with bs.msg.1144.
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        LightShelfPostInterface implService = null;
        if(2 == swhDmdBrand){
            //hofon智能货柜
            implService = appBeanContext.getBean(HofonLightShelfPostImplService.class);
        }else if(0 == swhDmdBrand){
            //当为自定义货柜品牌时,由自定义接口提供具体的实现类
            LightShelfPostInterface otherImplService = bsServiceIntercept.getOtherLightShelfPostImpl(params);
            // A null from the extension hook fails with the same message as an unsupported brand.
            if (otherImplService == null) {
                throw new SystemException(messageHelper.getAsFormat("bs.msg.1144", columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand), columnMapHelper.getColumnValueName("swh_dmd_type", 1)));
            }
            implService = otherImplService;
        }else{
            throw new SystemException(messageHelper.getAsFormat("bs.msg.1144", columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand), columnMapHelper.getColumnValueName("swh_dmd_type", 1)));
        }
        return implService;
    }

    // 校验数据是否存在
    private void checkSwhDevCode(DataRow params){
        // org_code and swh_dev_code must both be present, and then the organisation and the device
        // record must both exist.
        checkHelper.checkParams(params, new String[]{"org_code","swh_dev_code"}, 3);
        // 校验组织是否存在
        checkHelper.checkData("ims_org", params, 9);
        // 校验SWH_DEV编码是否存在
        DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", params, 3081);
        //把设备信息(含swh_dmd_brand)带入请求参数
        params.addAll(drSwhDev);
    }

    /**
     * @Description. 通过智能货柜型号代码获取灭灯颜色代码
     * @param params ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
    * @return com.renvevex.ims.fa.core.dao.util.DataRow
    */
    private DataRow getLightOffColourCodeBySwhDmdCode(DataRow params){
        // 校验参数：
        checkHelper.checkParams(params, "swh_dmd_code", 3);

        String swhDmdCode = params.getString("swh_dmd_code");
        // swh_colour_cls is fixed at 1 and written into params for the :swh_colour_cls bind below,
        // so the value stays set on the caller's row.
        int swhColourCls = 1;
        params.setInt("swh_colour_cls", swhColourCls);

        String sql = "select swh_dmd_code, swh_colour_code, swh_colour_name, swh_colour_cls, is_preset, is_valid \n" +
                "from bs_swh_colour \n" +
                "where swh_dmd_code =:swh_dmd_code and swh_colour_cls =:swh_colour_cls";

        // A null row means no light-off colour is configured for the model (wms.msg.0903); a row
        // whose is_valid is not "y" fails with wms.msg.0904.
        DataRow drLightOffColour = masterDaoHelper.selectOne(sql, params);

        if (drLightOffColour == null) {
            //"没有设置灭灯颜色"
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0903", swhDmdCode, columnMapHelper.getColumnValueName("swh_colour_cls", swhColourCls)));
        } else if (!"y".equals(drLightOffColour.getString("is_valid"))) {
            //"对应的灭灯颜色还未启用"
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0904", swhDmdCode, columnMapHelper.getColumnValueName("swh_colour_cls", swhColourCls)));
        }

        // Callers read only swh_colour_code from the returned row.
        return drLightOffColour;
    }

}
