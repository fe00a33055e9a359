/*
 * Serves a list of hold detail rows that are still held and whose header has hold_type 2, and
 * exposes a POST endpoint that releases such holds. The endpoint checks modify rights for the
 * caller's organization, then passes the whole request to the unhold service and returns that
 * service's result row as the response.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbDevUnHoldService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbDevUnHold")
public class PcbDevUnHoldModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private PcbDevUnHoldService pcbDevUnHoldService;

    public PcbDevUnHoldModel() {
        setModelCode("pcb_dev_un_hold");
        setTableName("pcb_hold_dt");
        // The header join is inner, so a detail row without its pcb_hold_hd header is not listed.
        // The device, model, organization and user joins are left joins, so their names may be
        // null. hold_name is the name of the user in hold_by, separate from created_name and
        // updated_name.
        setBaseSelectSql("select a.*,\n"
                + "b.hold_src,b.hold_src_code,\n"
                + "c.dev_name,c.dmd_code,\n"
                + "d.dmd_name,\n"
                + "e.org_name,ims_user.user_name hold_name,\n"
                + "vi_created_name.created_name,\n"
                +"vi_updated_name.updated_name\n"
                + "from pcb_hold_dt a \n"
                + "inner join pcb_hold_hd b on a.org_code = b.org_code and a.hold_code = b.hold_code \n"
                + "left join bs_dev c on a.org_code = c.org_code and a.dev_code = c.dev_code \n"
                + "left join bs_dev_md d on c.org_code=d.org_code and c.dmd_code=d.dmd_code\n"
                + "left join ims_org e on a.org_code = e.org_code\n"
                + "left join ims_user on a.hold_by = ims_user.user_code\n"
                +"left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                +"where a.is_hold ='y' and b.hold_type=2 ");
    }

    @ResponseBody
    @RequestMapping(value = "/pcbSaveDevUnHold", method = RequestMethod.POST)
    public DataRow pcbSaveDevUnHold(@RequestBody final Params inParam) {
        // Throws NullPointerException if no user is bound to the request; a failed authority check
        // keeps the service from running.
        authorityHelper.checkUrl("modify",Objects.requireNonNull(requestHelper.getUser()).getOrgCode());

        // The service's DataRow is returned unchanged as the JSON body, and any exception it
        // throws reaches the caller.
        return pcbDevUnHoldService.pcbSaveDevUnHold(inParam);
    }
}
