/*
 * Exposes POST endpoints under /api/lightShelf that forward light-shelf requests to
 * LightShelfPostImplService. Both endpoints are annotated to skip authentication and authority
 * checks.
 */
package com.renvevex.ims.bs.wcs.lightshelf.controller;

import com.renvevex.ims.bs.wcs.lightshelf.service.LightShelfPostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/lightShelf")
public class LightShelfApiController extends BaseController {
    @Autowired
    private LightShelfPostImplService lightShelfPostImplService;

    /**
     * 单个库位控灯
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/singleStorelocLight", method = RequestMethod.POST)
    public DataRow singleStorelocLight(@RequestBody Params params) {
        // The request parameters are handed to the service unchanged, and no fields are checked
        // here.
        return lightShelfPostImplService.singleStorelocLight(params);
    }

    /**
     * 光标多排显示
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/detailStorelocLight", method = RequestMethod.POST)
    public DataRow detailStorelocLight(@RequestBody Params params) {
        // org_code and swh_dev_code must be present before the service is called. The 3 is passed
        // straight through to checkParams.
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code"}, 3);
        // The service receives a newly created, empty DataTable as its storage-location set.
        DataTable dsStoreloc = new DataTable();
        return lightShelfPostImplService.detailStorelocLight(params, dsStoreloc);
    }
}
