/*
 * Exposes /getDevPgmEqList, which checks the incoming params and then returns the table produced
 * by BsService.getDevPgmEqList.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("smt/smtDevPgmEqQuery")
public class SmtDevPgmEqQueryModel extends QueryDataModel {

    @Autowired
    private BsService bsService;

    @ResponseBody
    @RequestMapping("/getDevPgmEqList")
    public DataTable getDevPgmEqList(@RequestBody Params params) {
        // Both pgm_id_a and pgm_id_b go through checkDataRow, with the flag 3L, before the service
        // sees the params.
        checkHelper.checkDataRow(params, new String[]{"pgm_id_a", "pgm_id_b"}, 3L);
        return bsService.getDevPgmEqList(params);
    }

}
