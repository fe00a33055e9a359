/*
 * Serves heat-treatment rack loading and unloading under mas/masHeatUprackManage. Loading and
 * unloading each create a new empty DataRowImpl, pass it with the body to their own view service,
 * and return its result. checkWpCount asks the loading service directly and returns its row.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaHeatDownrackVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaHeatUprackVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masHeatUprackManage")
public class MasHeatUprackManageController extends BaseController {

    @Autowired
    private MasPdaHeatUprackVoService masPdaHeatUprackVoService;

    @Autowired
    private MasPdaHeatDownrackVoService masPdaHeatDownrackVoService;

    /**
     * 工单-热处理上架
     *
     * @param params
     * @return
     */
    @PostMapping("/pdaHeat/uprack")
    public DataRow heatUprack(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        return masPdaHeatUprackVoService.heatUprack(params, result);
    }

    /**
     * 工单-热处理上架-判断当前Mn_para是否需要手输数据
     *
     * @param params
     * @return
     */
    @PostMapping("/pdaHeat/checkWpCount")
    public DataRow checkWpCount(@RequestBody Params params) {

        // No result row is created here; the check shares the loading view service with heatUprack
        // and returns its row unchanged.
        return masPdaHeatUprackVoService.checkWpCount(params);
    }

    /**
     * 工单-热处理下架
     *
     * @param params
     * @return
     */
    @PostMapping("/pdaHeat/downrack")
    public DataRow heatUprackDown(@RequestBody final Params params) {

        DataRow result = DataRowImpl.create();

        // Unloading uses a different view service from loading, though at this layer the request
        // shape is the same.
        return masPdaHeatDownrackVoService.heatDownrack(params, result);
    }

}
