/*
 * Serves a read view of preferred material stencils stored in bs_mtrl_stencil, limited to the
 * organisations the user may select, plus a POST endpoint that replaces one stencil code with
 * another. beforeSelect supplies the organisation list that the base query's where clause needs.
 * stencilReplace checks its parameters and the caller's modify right before handing the work to
 * BsMtrlStencilService.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMtrlStencilService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * bs_mtrl_stencil
 * 首选stencil
 **/
@DataModel("bs/bsMtrlStencilQuery")
public class BsMtrlStencilQueryModel extends MasterDataModel {

    @Autowired
    private BsMtrlStencilService bsMtrlStencilService;

    public BsMtrlStencilQueryModel() {
        setModelCode("bs_mtrl_stencil_query");
        // Model code and table name differ, so bs_mtrl_stencil is named explicitly.
        setTableName("bs_mtrl_stencil");
        // Inner joins drop stencil rows whose material or stencil has no match in bs_mtrl or
        // vi_bs_stencil; phase, organisation and user names are left joined.
        setBaseSelectSql("select a.*,\n"
                + "b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.mtrl_ptype,b.prod_model,b.phase_code,\n"
                + "d.phase_name,c.stencil_name,c.mmd_code,c.mmd_name,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_mtrl_stencil a \n"
                + "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
                + "  inner join vi_bs_stencil c on a.org_code=c.org_code and a.stencil_code=c.stencil_code\n"
                + "  left join bs_phase d on b.org_code=d.org_code and b.phase_code=d.phase_code\n"
                + "  left join ims_org on a.org_code = ims_org.org_code\n"
                + "  left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                + "  left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                + "  where a.org_code in (:org_power_list)\n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams,fixedParams);

        // Fills :org_power_list after the parent's setup, so every query is bound to the
        // organisations returned for the select right.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    /**
     * stencil替换
     */
    @ResponseBody
    @RequestMapping(value = "stencilReplace", method = RequestMethod.POST)
    public DataRow stencilReplace(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] { "stencil_code_old", "stencil_code_new", "org_code" },
            3L);

        // The modify right is checked for the org_code that checkParams has just required to be
        // present.
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        return bsMtrlStencilService.stencilReplace(params);
    }
}
