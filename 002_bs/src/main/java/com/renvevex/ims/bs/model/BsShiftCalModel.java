/*
 * Provides the bs_cal master data model, whose base query joins each calendar row to its
 * organization, shift, pt and creator/updater names. New rows default cal_dtype to 1. The model
 * adds verification rules for org_code updates and for references on delete. A POST endpoint reads
 * the org parameters bsp100 and bsp101 for the requested organization through BsOrgPrmService.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsShiftCal")
public class BsShiftCalModel extends MasterDataModel {

	public BsShiftCalModel() {
		setModelCode("bs_cal");
		StringBuilder sb = new StringBuilder();
        sb.append("select bs_cal.*,");
        sb.append("\n");
        sb.append("bs_shift.shift_code, ");
        sb.append("\n");
        sb.append("bs_shift.shift_name, ");
        sb.append("\n");
        sb.append("bs_pt.pt_code, ");
        sb.append("\n");
        sb.append("bs_pt.pt_name, ");
        sb.append("\n");
        sb.append("ims_org.org_name,");
        sb.append("\n");
        sb.append("vi_created_name.created_name,");
        sb.append("\n");
        sb.append("vi_updated_name.updated_name");
        sb.append("\n");
        sb.append("from bs_cal");
        sb.append("\n");
        sb.append("left join ims_org on bs_cal.org_code = ims_org.org_code");
        sb.append("\n");
        sb.append("left join vi_created_name on bs_cal.created_by=vi_created_name.user_code");
        sb.append("\n");
        sb.append("left join vi_updated_name on bs_cal.updated_by=vi_updated_name.user_code");
        sb.append("\n");
        // Shift and pt are matched on both code and the calendar row's org_code, so a code
        // resolves only within the same organization.
        sb.append("left join bs_shift on bs_shift.shift_code = bs_cal.shift_code and bs_shift.org_code = bs_cal.org_code ");
        sb.append("\n");
        sb.append("left join bs_pt on bs_pt.pt_code = bs_cal.pt_code and bs_pt.org_code = bs_cal.org_code ");
        sb.append("\n");
        setBaseSelectSql(sb.toString());
		// Every new row gets cal_dtype 1 unless the caller supplies another value.
		setDefaultValueProvider(values -> {
            values.setInt("cal_dtype", 1);
        });
		// Links org_code to ims_org, using the flags built by CoreUtils.bitOr(9L).
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(9L)));
		// Runs the reference check for bs_cal when a row is deleted.
		addVerificationRule(
                new DeleteReferenceVerificationRule("bs_cal"));
	}

	@Autowired
	BsOrgPrmService bsOrgPrmService;

	@ResponseBody
    @RequestMapping(value = "/initializeShiftData", method = RequestMethod.POST)
    public Params initializeData(@RequestBody final Params params) {
		// The public endpoint delegates directly to the private method.
		return initializeShiftData(params);
    }

	private Params initializeShiftData(final Params params) {
		// Reads bsp100 and then bsp101 for the request's org_code, passing true as the third
		// argument each time.
		bsOrgPrmService.getString(params.getString("org_code"), "bsp100", true);
		bsOrgPrmService.getString(params.getString("org_code"), "bsp101", true);
		return null;
	}

}
