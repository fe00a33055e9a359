package com.renvevex.ims.bs.wcs.lightshelf.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * @description: 智能货柜亮灯接口
 */
public interface LightShelfPostInterface {

    /**
     * @Description 单货位亮灯
     * @param drStoreloc ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    DataRow singleStorelocLight(DataRow drStoreloc);


    /**
     * @Description 多货位亮灯
     * @param drStoreloc ims_core_FA1010101生成的方法参数表,存放基础校验通过后需要传递到下层的参数
     * @param dsStoreloc 货位数据
     * @return ims_core_FA1010101生成的方法结果参数表
     */
    DataRow detailStorelocLight(DataRow drStoreloc, DataTable dsStoreloc);
}
