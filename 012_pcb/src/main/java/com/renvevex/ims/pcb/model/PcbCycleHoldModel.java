/*
 * Exposes pcb_cycle records as the data model pcb/pcbCycleHold. Listed rows carry the organization
 * name, the product name and description from vi_pcb_prod, and the creator and updater names. A
 * POST endpoint passes a hold request to PcbCycleHoldService.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbCycleHoldService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbCycleHold")
public class PcbCycleHoldModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private PcbCycleHoldService pcbCycleHoldService;

    public PcbCycleHoldModel() {
        setModelCode("pcb_cycle_hold");
        setTableName("pcb_cycle");
        // Every join is a left join, so a cycle row is still listed when its organization, its
        // product in vi_pcb_prod or its user names are missing. The product join matches on both
        // org_code and prod_code, because product codes are looked up per organization.
        String sql = "select pcb_cycle.*,\n" +
                "ims_org.org_name,\n" +
                "vi_pcb_prod.prod_name,\n" +
                "vi_pcb_prod.prod_desc,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_cycle\n" +
                "left join ims_org on pcb_cycle.org_code = ims_org.org_code\n" +
                "left join vi_pcb_prod on pcb_cycle.org_code=vi_pcb_prod.org_code and pcb_cycle.prod_code=vi_pcb_prod.prod_code\n" +
                "left join vi_created_name on pcb_cycle.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_cycle.updated_by=vi_updated_name.user_code\n";
        setBaseSelectSql(sql);
    }

    @ResponseBody
    @RequestMapping(value = "/pcbSaveCycleHold", method = RequestMethod.POST)
    public DataRow pcbSaveCycleHold(@RequestBody Params inParam) {
        pcbCycleHoldService.pcbSaveCycleHold(inParam);
        return DataRowImpl.create();
    }

}
