/*
 * Lists held cycle detail rows from pcb_hold_dt as the data model pcb/pcbCycleUnHold, and exposes
 * a POST endpoint that passes a release request to PcbCycleUnHoldService. The base query adds the
 * hold header fields and display names to each row. The save endpoint runs a modify-permission
 * check for the current user's organization, then returns the service's DataRow unchanged.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbCycleUnHoldService;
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

@DataModel("pcb/pcbCycleUnHold")
public class PcbCycleUnHoldModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private PcbCycleUnHoldService pcbCycleUnHoldService;

    public PcbCycleUnHoldModel() {
        setModelCode("pcb_cycle_un_hold");
        setTableName("pcb_hold_dt");
        // Only details with is_hold 'y' whose header has hold_type 4 are listed. The inner join to
        // pcb_hold_hd requires a header with the same org_code and hold_code. The product,
        // organization, holder and user-name joins are left joins, so a missing lookup leaves its
        // columns null. hold_name is the user_name of the user in hold_by.
        String sql = "select b.hold_code,b.hold_src,b.hold_src_code,\n" +
                "a.seq,a.cycle_code,a.prod_code,a.prod_ver,a.hold_by ,a.hold_cause,a.hold_date,a.remark,\n" +
                "a.org_code,a.updated_by,a.updated_date,a.created_by,a.created_date,a.global_id,\n" +
                "c.mtrl_name prod_name,c.mtrl_desc prod_desc,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "d.org_name,ims_user.user_name hold_name \n" +
                "from pcb_hold_dt a \n" +
                "inner join pcb_hold_hd b on a.org_code = b.org_code \n" +
                "and a.hold_code = b.hold_code \n" +
                "left join bs_mtrl c on a.org_code = c.org_code \n" +
                "and a.prod_code = c.mtrl_code \n" +
                "left join ims_org d on a.org_code = d.org_code\n" +
                "left join ims_user on a.hold_by = ims_user.user_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where a.is_hold = 'y' \n" +
                "and b.hold_type=4 \n";
        setBaseSelectSql(sql);
    }

    @ResponseBody
    @RequestMapping(value = "/pcbSaveCycleUnHold", method = RequestMethod.POST)
    public DataRow pcbSaveCycleUnHold(@RequestBody Params inParam) {
        // Objects.requireNonNull throws a NullPointerException when requestHelper returns no user,
        // so getOrgCode is never called on null. The permission check runs before the service
        // call, so it is reached only after that check returns normally.
        authorityHelper.checkUrl("modify", Objects.requireNonNull(requestHelper.getUser()).getOrgCode());
        return pcbCycleUnHoldService.pcbSaveCycleUnHold(inParam);
    }
}
