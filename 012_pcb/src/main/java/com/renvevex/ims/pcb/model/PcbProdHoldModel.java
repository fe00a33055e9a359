/*
 * Reads valid product versions whose material phase has phase_type 4 from vi_pcb_prod_ver. It adds
 * audit columns and user names from any matching bs_mtrl_sku_hd_pcb row, while its table name is
 * set to bs_mtrl_sku_hd. The pcbSaveProdHold endpoint hands posted parameters straight to
 * PcbProdHoldService instead of using the model's own update hooks.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbProdHoldService;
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

@DataModel("pcb/pcbProdHold")
public class PcbProdHoldModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private PcbProdHoldService pcbProdHoldService;

    public PcbProdHoldModel() {
        setModelCode("pcb_prod_hold");
        setTableName("bs_mtrl_sku_hd");
        // The where clause on bs_phase drops any version without a matching material and phase,
        // despite the left joins. Versions without a hold row still appear, with null audit
        // fields.
        setBaseSelectSql("""
                select vi_pcb_prod_ver.*,
                bs_mtrl_sku_hd_pcb.created_by,
                bs_mtrl_sku_hd_pcb.updated_by,
                bs_mtrl_sku_hd_pcb.created_date,
                bs_mtrl_sku_hd_pcb.updated_date,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from vi_pcb_prod_ver
                left join bs_mtrl on vi_pcb_prod_ver.org_code=bs_mtrl.org_code and vi_pcb_prod_ver.prod_code=bs_mtrl.mtrl_code
                left join bs_phase on bs_mtrl.org_code=bs_phase.org_code and bs_mtrl.phase_code=bs_phase.phase_code
                left join bs_mtrl_sku_hd_pcb on vi_pcb_prod_ver.org_code=bs_mtrl_sku_hd_pcb.org_code and vi_pcb_prod_ver.prod_code=bs_mtrl_sku_hd_pcb.mtrl_code and vi_pcb_prod_ver.prod_ver=bs_mtrl_sku_hd_pcb.sku_code
                left join vi_created_name on bs_mtrl_sku_hd_pcb.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_mtrl_sku_hd_pcb.updated_by=vi_updated_name.user_code
                where bs_phase.phase_type = 4 and vi_pcb_prod_ver.is_valid ='y'""");

    }


    /**
     * Accepts the request body as Params, lets PcbProdHoldService perform the save, and answers
     * with an empty row. Exceptions from the service pass through to the caller.
     */
    @ResponseBody
    @RequestMapping(value = "/pcbSaveProdHold", method = RequestMethod.POST)
    public DataRow pcbSaveProdHold(@RequestBody Params inParam) {
        pcbProdHoldService.pcbSaveProdHold(inParam);
        return DataRowImpl.create();
    }

}
