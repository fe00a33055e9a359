/*
 * Exposes PDA container transfer endpoints under mas/masContTraManage along two axes: Id or NotId
 * containers, and with or without a document (NoDoc). The four transfer endpoints each pass the
 * request and a new empty DataRow to their own view service and return its result. Detail lookups
 * go to the document-based Id and NotId view services. Stock lookups go to MasContTraService,
 * which has a separate NoDoc stock method.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.conttramanage.MasContTraService;
import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaIdContTraNoDocVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaIdContTraVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaNotIdContTraNoDocVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaNotIdContTraVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masContTraManage")
public class MasContTraManageController extends BaseController {

    @Autowired
    private MasPdaNotIdContTraNoDocVoService masPdaNotIdContTraNoDocVoService;
    @Autowired
    private MasPdaIdContTraNoDocVoService masPdaIdContTraNoDocVoService;
    @Autowired
    private MasContTraService masContTraService;
    @Autowired
    private MasPdaIdContTraVoService masPdaIdContTraVoService;
    @Autowired
    private MasPdaNotIdContTraVoService masPdaNotIdContTraVoService;
    @Autowired
    private MasContainerService masContainerService;


    /**
     * No-document transfer of Id containers; the view service fills the result row and returns it.
     */
    @RequestMapping(value = "/masPdaIdContTraNoDoc", method = RequestMethod.POST)
    public DataRow idContTraNoDoc(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaIdContTraNoDocVoService.idContTraNoDoc(params, result);
    }

    /**
     * No-document transfer of NotId containers, through its own view service.
     */
    @RequestMapping(value = "/masPdaNotIdContTraNoDoc", method = RequestMethod.POST)
    public DataRow notIdContTraNoDoc(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaNotIdContTraNoDocVoService.notIdContTraNoDoc(params, result);
    }

    /**
     * Document-based transfer of Id containers, through a different service from the NoDoc route.
     */
    @RequestMapping(value = "/masPdaIdContTra", method = RequestMethod.POST)
    public DataRow idContTra(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaIdContTraVoService.idContTra(params, result);
    }
    @RequestMapping(value = "/masPdaNotIdContTra", method = RequestMethod.POST)
    public DataRow notIdContTra(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaNotIdContTraVoService.notIdContTra(params, result);
    }

    /**
     * Id detail lookup served by the document-based Id view service. The Java name differs from
     * the /getContTraDtId path, and clients call the path.
     */
    @RequestMapping(value = "/getContTraDtId", method = RequestMethod.POST)
    public DataRow getContTraDtLpn(@RequestBody final Params params) {
        return masPdaIdContTraVoService.getContTraDtId(params);
    }

    /**
     * Quantity details for NotId containers come from the document-based NotId view service.
     */
    @RequestMapping(value = "/getContTraDtQty", method = RequestMethod.POST)
    public DataRow getContTraDtMtrl(@RequestBody final Params params) {
        return masPdaNotIdContTraVoService.getContTraDtQty(params);
    }

    /**
     * Stock lookups skip the view services and use MasContTraService, with one method for
     * document-based transfers and one for NoDoc transfers.
     */
    @RequestMapping(value = "/pdaTra/getMasContTraStock", method = RequestMethod.POST)
    public DataRow getMasContTraStock(@RequestBody final Params params) {
        return masContTraService.getMasContTraStock(params);
    }

    @RequestMapping(value = "/pdaTra/getMasContTraStockNoDoc", method = RequestMethod.POST)
    public DataRow getMasContTraStockNoDoc(@RequestBody final Params params) {
        return masContTraService.getMasContTraStockNoDoc(params);
    }

}
