/*
 * Connects the shared light-shelf flow to the Hofon API service by overriding its two light hooks.
 * Each hook builds the request DTO with castParamsToApiDto and posts it with hofonCommonPost on
 * the same params, so the result row format is the same for single and multiple locations.
 */
package com.renvevex.ims.bs.wcs.lightshelf.hofon.service;

import com.renvevex.ims.bs.wcs.lightshelf.hofon.dto.HofonLightShelfDetailReqApiDto;
import com.renvevex.ims.bs.wcs.lightshelf.service.BaseLightShelfPostService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 好昂电子灯实现类服务类
 *
 */
public class HofonLightShelfPostImplService extends BaseLightShelfPostService {

    //***************************************************************************
    //            Fields
    //***************************************************************************
    /** 好昂电子灯提交API服务类 */
    @Autowired
    protected HofonLightShelfPostApiService hofonLightShelfPostApiService;

    //***************************************************************************
    //            Methods
    //***************************************************************************
    /**
     * 单个库位亮灯接口
     *
     * @param params 参数
     * @return 提交结果
     */
    @Override
    protected DataRow singleStorelocLightImpl(DataRow params) {
        // An empty DataTable forces the params-only branch, so params must carry storeloc_code and
        // swh_colour_code as well as the device code and URL.
        HofonLightShelfDetailReqApiDto reqApiDto = hofonLightShelfPostApiService.castParamsToApiDto(params, new DataTable());
        return hofonLightShelfPostApiService.hofonCommonPost(params, reqApiDto);
    }

    /**
     * 多个库位亮灯接口
     *
     * @param params 参数
     * @param dsStoreloc 要亮灯的库位信息
     * @return 提交结果
     */
    @Override
    protected DataRow detailStorelocLightImpl(DataRow params, DataTable dsStoreloc) {
        // When dsStoreloc is null or empty, this falls back to the same single-location build as
        // singleStorelocLightImpl.
        HofonLightShelfDetailReqApiDto reqApiDto = hofonLightShelfPostApiService.castParamsToApiDto(params, dsStoreloc);
        return hofonLightShelfPostApiService.hofonCommonPost(params, reqApiDto);
    }

}
