/*
 * Validates smart tower requests and routes each one to a brand-specific implementation. All ten
 * public operations are overridden, so the base beforePost and afterPost do not run here; each
 * operation checks its listed parameters, confirms the organisation and device through
 * checkSwhDevCode and, for location-bound operations, the location through checkStorelocCode.
 * getSmartTowerPostImpl then picks the implementation from swh_dmd_brand, the same operation is
 * called on it, and the result passes through WcsUtils.throwWcsException before it is returned.
 * The check helpers merge database rows into params, so the checks must run in this order for
 * later steps to read the merged fields.
 */
package com.renvevex.ims.bs.wcs.smarttower.service;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.smarttower.zku.service.ZkuSmartTowerPostImplService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能货柜请求分发服务
 */
public class SmartTowerPostImplService extends BaseSmartTowerPostService {

    /**
     * Used only to look up the ZKU implementation bean when swh_dmd_brand is 1.
     */
    @Autowired
    protected AppBeanContext appBeanContext;

    /**
     * Turns the brand and drive-type codes into display names for the unsupported-brand error.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * 业务模块拦截器
     */
    @Autowired
    protected BsServiceIntercept bsServiceIntercept;

    /**
     * 货物入库请求
     */
    @Override
    public DataRow putMtrl(DataRow params) {
        // Operations on a single location also check storeloc_code and swh_queue_inc here, on top
        // of the organisation and device fields that checkSwhDevCode checks again.
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "storeloc_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        // 检查货位存在性
        this.checkStorelocCode(params);

        // Dispatch comes after both checks: getSmartTowerPostImpl reads swh_dmd_brand and
        // swh_dmd_type from params, which can come from the rows merged above.
        DataRow result = this.getSmartTowerPostImpl(params).putMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 取消货物入库请求
     */
    @Override
    public DataRow cancelPutMtrl(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "storeloc_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        // 检查货位存在性
        this.checkStorelocCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).cancelPutMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 货物出库请求
     */
    @Override
    public DataRow takeMtrl(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "storeloc_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        // 检查货位存在性
        this.checkStorelocCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).takeMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 取消货物出库请求
     */
    @Override
    public DataRow cancelTakeMtrl(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "storeloc_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        // 检查货位存在性
        this.checkStorelocCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).cancelTakeMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 查询所有货架是否有库存请求
     */
    @Override
    public DataRow queryAllStorelocHaveMtrl(DataRow params) {
        // Whole-tower queries check no storeloc_code and skip checkStorelocCode.
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).queryAllStorelocHaveMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 查询指定货位是否有库存请求
     */
    @Override
    public DataRow querySingleStorelocHaveMtrl(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "storeloc_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        // 检查货位存在性
        this.checkStorelocCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).querySingleStorelocHaveMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 清空指定货架上的货物请求
     */
    @Override
    public DataRow cleanSingleStorelocHaveMtrl(DataRow params) {
        // Unlike the other location operations, clearing a single location checks no swh_queue_inc
        // here.
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "storeloc_code"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        // 检查货位存在性
        this.checkStorelocCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).cleanSingleStorelocHaveMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 清空所有货架上的货物请求
     */
    @Override
    public DataRow cleanAllStorelocHaveMtrl(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code", "swh_queue_inc"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).cleanAllStorelocHaveMtrl(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 发起底层控柜自检请求
     */
    @Override
    public DataRow selfCheck(DataRow params) {
        // Self-check and connection test need only the organisation and device.
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).selfCheck(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 发起测试与底层控柜连接情况
     */
    @Override
    public DataRow testConnect(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code"}, 3L);

        // 检查设备存在性
        this.checkSwhDevCode(params);

        DataRow result = this.getSmartTowerPostImpl(params).testConnect(params);

        WcsUtils.throwWcsException(result);

        return result;
    }

    /**
     * 检测智能货柜是否存在
     */
    private void checkSwhDevCode(DataRow params) {
        this.checkHelper.checkParams(params, new String[] {"org_code", "swh_dev_code"}, 3L);

        // The organisation row is only checked; unlike the device row, it is not merged into
        // params.
        this.checkHelper.checkData("ims_org", params, 9L);

        // The returned device row is merged into params, so device fields become visible to
        // checkStorelocCode and getSmartTowerPostImpl.
        DataRow drSwhDev = this.checkHelper.checkData(
            "bs_swh_dev",
            params,
            2569L
        );

        // 合并数据到params
        params.addAll(drSwhDev);
    }

    /**
     * 检测智能货柜货位是否存在
     */
    private void checkStorelocCode(DataRow params) {
        // swhdev_loc_stat has to be present by now, from the caller or from the device row merged
        // in checkSwhDevCode.
        this.checkHelper.checkParams(params, new String[] {"org_code", "storeloc_code", "swhdev_loc_stat"}, 3L);

        // 根据货位状态区分仓库货位和联机货位
        int swhDevLocStat = params.getInt("swhdev_loc_stat");
        // 0 selects a warehouse location and 1 an online location. Any other value, such as 2,
        // enters neither branch, and only the next-location and custom checks run.
        boolean inStockDev = (0 == swhDevLocStat);
        boolean onlineDev = (1 == swhDevLocStat);

        // 检查仓库货位
        if (inStockDev) {
            // 检查仓库编号
            this.checkHelper.checkParams(params, new String[] {"store_code"}, 3L);

            // A warehouse location is looked up by org_code, store_code and storeloc_code. Its row
            // is then status-checked and merged into params.
            DataRow drStoreloc = this.checkHelper.checkData(
                "bs_storeloc",
                params,
                16905L
            );

            // 检查货位使用状态
            this.checkHelper.checkStatNot(drStoreloc, "storeloc_code", "swh_loc_stat", 2);

            // 合并数据到params
            params.addAll(drStoreloc);
        }

        // 检查联机货位
        if (onlineDev) {
            // The online-location lookup and its status check use the onlineloc_code key, so the
            // requested location code is copied under that key first.
            params.setObject("onlineloc_code", params.getObject("storeloc_code"));

            DataRow drOnlineLoc = this.checkHelper.checkData(
                "bs_online_mtrlloc",
                params,
                9L
            );

            // 检查货位使用状态
            this.checkHelper.checkStatNot(drOnlineLoc, "onlineloc_code", "onlineloc_stat", 2);

            // 合并数据到params
            params.addAll(drOnlineLoc);
        }

        // 如果指定了智能货柜下一个需要使用的货位，同样的检查一遍
        if (params.existsAndNotEmpty("next_storeloc_code")) {
            // A separate row is used so that looking up the next location does not overwrite the
            // current location's fields already merged into params.
            DataRow drNextStoreloc = new DataRowImpl();

            if (inStockDev) {
                // Only org_code and store_code are copied, and storeloc_code is replaced by the
                // next code, so the lookup targets the next location in the same store.
                drNextStoreloc.addAll(params, new String[] {"org_code", "store_code"});

                drNextStoreloc.setString("storeloc_code", params.getString("next_storeloc_code"));

                drNextStoreloc = this.checkHelper.checkData(
                    "bs_storeloc",
                    drNextStoreloc,
                    16905L
                );

                // 检查货位使用状态
                this.checkHelper.checkStatNot(drNextStoreloc, "storeloc_code", "swh_loc_stat", 2);
            }

            // For an online location, the next code goes into onlineloc_code and the row returned
            // by the lookup replaces drNextStoreloc.
            if (onlineDev) {
                drNextStoreloc.setObject("org_code", params.getObject("org_code"));
                drNextStoreloc.setString("onlineloc_code", params.getString("next_storeloc_code"));

                drNextStoreloc = this.checkHelper.checkData(
                    "bs_online_mtrlloc",
                    drNextStoreloc,
                    9L
                );

                // 检查货位使用状态
                this.checkHelper.checkStatNot(drNextStoreloc, "onlineloc_code", "onlineloc_stat", 2);
            }

            // 下一货位的层号和货位编号
            params.setString("next_layer_no", drNextStoreloc.getString("swh_devlayer_no"));
            // Only the next location's layer and position numbers are passed on, as strings, under
            // next_layer_no and next_position_no. The rest of its row is not merged.
            params.setString("next_position_no", drNextStoreloc.getString("swh_loc_no"));
        }

        // 调用自定义接口校验层号和货位编号
        this.checkHelper.checkCustomInterfaceCall(
            () -> this.bsServiceIntercept.checkSwhLayerAndLocNoBeforeSmartTowerPost(params)
        );
    }

    /**
     * 获取真正的智能货柜请求执行实现程序实例
     */
    protected SmartTowerPostInterface getSmartTowerPostImpl(DataRow params) {
        // swh_dmd_brand is checked before the drive type, and both are read from params, which by
        // now holds the merged device fields.
        this.checkHelper.checkParams(params, new String[] {"swh_dmd_brand"}, 3L);

        // 检查驱动方式
        this.checkHelper.checkStat(params, "swh_dev_code", "swh_dmd_type", 0);

        int swhDmdBrand = params.getInt("swh_dmd_brand");

        SmartTowerPostInterface implService = null;

        // ZKU 智能货柜
        if (1 == swhDmdBrand) {
            // Brand 1 uses the ZKU implementation bean from the application context.
            implService = this.appBeanContext.getBean(ZkuSmartTowerPostImplService.class);

        // 第三方智能货柜品牌
        } else if (0 == swhDmdBrand) {
            // Brand 0 asks the interceptor for a third-party implementation. A null answer raises
            // the same unsupported-brand error as any other brand code.
            SmartTowerPostInterface otherImplService = this.bsServiceIntercept.getOtherSmartTowerPostImpl(params);
            if (null == otherImplService) {
                throw new SystemException(this.messageHelper.getAsFormat(
                    "bs.msg.1144",
                    new Object[] {
                        this.columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand),
                        this.columnMapHelper.getColumnValueName("swh_dmd_type", 0)
                    }
                ));
            }
            implService = otherImplService;

        // 不支持的智能货柜品牌
        } else {
            // Any brand other than 0 or 1, for example 2, raises bs.msg.1144, naming the brand and
            // drive type 0.
            throw new SystemException(this.messageHelper.getAsFormat(
                "bs.msg.1144",
                new Object[] {
                    this.columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand),
                    this.columnMapHelper.getColumnValueName("swh_dmd_type", 0)
                }
            ));
        }

        return implService;
    }

}
