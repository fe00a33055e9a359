/*
 * Exposes PDA container endpoints under mas/masContManage for sending containers out, taking them
 * back, stock taking and scrapping. Each area is split into an Id variant and a NotId variant,
 * handled by separate view services. Save and step endpoints pass the request together with a new
 * empty DataRow to their view service and return that service's result; query endpoints return a
 * service row directly. Scrap endpoints set cont_mg_type before delegating, 1 for the Id variant
 * and 2 for the NotId variant. That value is the only difference between the Id and NotId scrap
 * queries sent to the shared MasContainerService.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowBackByIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowBackByNotIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowOutByIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowOutByNotIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContScrapIdNotVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContScrapIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContStockIdNotVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContStockIdVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masContManage")
public class MasContManageController extends BaseController {

    @Autowired
    private MasPdaContFlowBackByNotIdVoService masPdaContFlowBackByNotIdVoService;
    @Autowired
    private MasPdaContFlowBackByIdVoService masPdaContFlowBackByIdVoService;
    @Autowired
    private MasPdaContFlowOutByIdVoService masPdaContFlowOutByIdVoService;
    @Autowired
    private MasPdaContFlowOutByNotIdVoService masPdaContFlowOutByNotIdVoService;
    @Autowired
    private MasPdaContStockIdVoService masPdaContStockIdService;
    @Autowired
    private MasPdaContStockIdNotVoService masPdaContStockIdNotVoService;
    @Autowired
    private MasContainerService masContainerService;
    @Autowired
    private MasPdaContScrapIdVoService masPdaContScrapIdVoService;
    @Autowired
    private MasPdaContScrapIdNotVoService masPdaContScrapIdNotVoService;

    /**
     * Flow-out by Id: the view service fills the fresh result row and returns it.
     */
    @RequestMapping(value = "/pdaContFlowOut/saveById", method = RequestMethod.POST)
    public DataRow contFlowOutById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContFlowOutByIdVoService.saveById(params, result);
    }

    /**
     * The flow-out and flow-back detail lookups share the service method name getContFlowMdDt but
     * go to different services, so the mapped path decides which one answers.
     */
    @RequestMapping(value = "/pdaContFlowOut/getContFlowMdDt", method = RequestMethod.POST)
    public DataRow getContFlowOutMdDt(@RequestBody final Params params) {
        return masPdaContFlowOutByIdVoService.getContFlowMdDt(params);
    }

    @RequestMapping(value = "/pdaContFlowOut/saveByNotId", method = RequestMethod.POST)
    public DataRow contFlowOutByNotId(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContFlowOutByNotIdVoService.saveByNotId(params, result);
    }

    @RequestMapping(value = "/pdaContFlowOut/getContFlowMdDtByNotId", method = RequestMethod.POST)
    public DataRow getContFlowMdDtByNotId(@RequestBody final Params params) {
        return masPdaContFlowOutByNotIdVoService.getContFlowMdDt(params);
    }

    /**
     * Stock data for the NotId flow-out screen comes from the NotId flow-out service rather than
     * from MasContainerService.
     */
    @RequestMapping(value = "/pdaContFlowOut/getMasContStockDataByNotId", method = RequestMethod.POST)
    public DataRow getMasContStockDataByNotId(@RequestBody final Params params) {
        return masPdaContFlowOutByNotIdVoService.getMasContStockData(params);
    }

    /**
     * Flow-back mirrors flow-out, with its own Id and NotId services and the same fresh-result
     * pattern.
     */
    @RequestMapping(value = "/pdaContFlowBack/saveById", method = RequestMethod.POST)
    public DataRow contFlowBackById(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContFlowBackByIdVoService.saveById(params, result);
    }

    @RequestMapping(value = "/pdaContFlowBack/getContFlowMdDt", method = RequestMethod.POST)
    public DataRow getContFlowBackMdDt(@RequestBody final Params params) {
        return masPdaContFlowBackByIdVoService.getContFlowMdDt(params);
    }

    @RequestMapping(value = "/pdaContFlowBack/saveByNotId", method = RequestMethod.POST)
    public DataRow contFlowBackByNotId(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContFlowBackByNotIdVoService.saveByNotId(params, result);
    }

    @RequestMapping(value = "/pdaContFlowBack/getContFlowMdDtByNotId", method = RequestMethod.POST)
    public DataRow getContFlowBackMdDtByNotId(@RequestBody final Params params) {
        return masPdaContFlowBackByNotIdVoService.getContFlowMdDt(params);
    }

    /**
     * Stock taking by Id, through the view service injected as masPdaContStockIdService.
     */
    @PostMapping("/masPdaContStockId")
    public DataRow masPdaContStockId(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContStockIdService.masPdaContStockId(params, result);
    }

    @PostMapping("/masPdaContStockIdNot")
    public DataRow masPdaContStockIdNot(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaContStockIdNotVoService.masPdaContStockIdNot(params, result);
    }

    /**
     * Sets no cont_mg_type, so any value in the request reaches queryContStockIdNotDatas as sent.
     * The scrap queries below reuse the same service method with the value forced.
     */
    @PostMapping("/queryContStockIdNotDatas")
    public DataRow queryContStockIdNotDatas(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masContainerService.queryContStockIdNotDatas(params);
    }

    @PostMapping("/masPdaContScrapId")
    public DataRow masPdaContScrapId(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Forces cont_mg_type to 1 for Id scrapping, overwriting any client value, before the view
        // service runs.
        params.setInt("cont_mg_type", 1);
        return masPdaContScrapIdVoService.masPdaContScrapId(params, result);
    }

    @PostMapping("/queryContScrapIdDatas")
    public DataRow queryContScrapIdDatas(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same service method as queryContStockIdNotDatas, with cont_mg_type fixed at 1 for the Id
        // scrap list.
        params.setInt("cont_mg_type", 1);
        return masContainerService.queryContStockIdNotDatas(params);
    }

    @PostMapping("/masPdaContScrapIdNot")
    public DataRow masPdaContScrapIdNot(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // cont_mg_type 2 marks the NotId scrap variant and replaces any value the client sent.
        params.setInt("cont_mg_type", 2);
        return masPdaContScrapIdNotVoService.masPdaContScrapIdNot(params, result);
    }

    @PostMapping("/queryContScrapIdNotDatas")
    public DataRow queryContScrapIdNotDatas(@RequestBody final Params params) {
        // With cont_mg_type set to 2, the same query used above returns the NotId scrap data.
        params.setInt("cont_mg_type", 2);
        return masContainerService.queryContStockIdNotDatas(params);
    }

    @PostMapping("/queryContScrapIdNotContList")
    public DataRow queryContScrapIdNotContList(@RequestBody final Params params) {
        // checkContList also receives cont_mg_type 2, which ties the container list check to the
        // NotId scrap flow.
        params.setInt("cont_mg_type", 2);
        return masContainerService.checkContList(params);
    }

}
