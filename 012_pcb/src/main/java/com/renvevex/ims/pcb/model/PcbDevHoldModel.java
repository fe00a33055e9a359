/*
 * Serves a list of PCB devices and saves device holds. The list query reads device rows, joined to
 * their PCB device entry, device model, organization and creator and updater names. Listing uses
 * the inherited select flow, where beforeSelect binds the is_valid value that the base SQL needs.
 * Saving first asks the hold service to check the request. It then puts that result into the same
 * parameters under abs_dev_list before the save call reads them.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbDevHoldService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbDevHold")
public class PcbDevHoldModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private PcbDevHoldService pcbDevHoldService;

    public PcbDevHoldModel() {
        setModelCode("pcb_dev_hold");
        setTableName("bs_dev");
        // The two inner joins keep only devices that have both a bs_dev_pcb row and a matching
        // bs_dev_md row, while the left-joined names may be null. The :is_valid placeholder has no
        // value until beforeSelect sets it.
        setBaseSelectSql("select bs_dev.*,\n"
                +"bs_dev_md.dmd_name,\n"
                +"ims_org.org_name,\n"
                +"vi_created_name.created_name,\n"
                +"vi_updated_name.updated_name\n"
                +"from bs_dev\n"
                +"inner join bs_dev_pcb on bs_dev.org_code=bs_dev_pcb.org_code and bs_dev.dev_code=bs_dev_pcb.dev_code\n"
                +"inner join bs_dev_md on bs_dev.org_code=bs_dev_md.org_code and bs_dev.dmd_code=bs_dev_md.dmd_code\n"
                +"left join ims_org on bs_dev.org_code = ims_org.org_code\n"
                +"left join vi_created_name on bs_dev.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on bs_dev.updated_by=vi_updated_name.user_code\n"
                + "where bs_dev.is_valid=:is_valid and bs_dev.dev_stat in(1,2)");   //默认只显示正常的设备
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);

        // Runs after the parent hook and binds :is_valid to 'y', so the list returns only rows
        // flagged valid.
        fixedParams.setString("is_valid", "y");
    }

    @ResponseBody
    @RequestMapping(value = "/pcbSaveDevHold", method = RequestMethod.POST)
    public void pcbSaveDevHold(@RequestBody Params inParam) {
        // requireNonNull throws NullPointerException when no user is bound to the request, and the
        // authority check stops the call before any service work is done.
        authorityHelper.checkUrl("modify",Objects.requireNonNull(requestHelper.getUser()).getOrgCode());

        // The check runs before the save, and its result travels inside inParam under
        // abs_dev_list; if the check throws, the save below is never reached.
        inParam.setObject("abs_dev_list",pcbDevHoldService.pcbCheckDevHold(inParam));

        pcbDevHoldService.pcbSaveDevHold(inParam);
    }
}
