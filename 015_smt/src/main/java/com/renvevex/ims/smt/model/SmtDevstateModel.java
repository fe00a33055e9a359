/*
 * Maintains device records from bs_dev_md together with their smt_devstate detail rows, and reads
 * template rows from smt_devstate_init. The constructor registers the master query and one sub
 * model. The endpoints let a caller list the distinct ds_brand_name values, read the template rows
 * for one brand, and pass a request on to SmtAsmCommonService.excuteInitDevStat.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("smt/smtDevstate")
public class SmtDevstateModel extends MasterDataModel {

    @Autowired
    private SmtAsmCommonService smtAsmCommonService;
    public SmtDevstateModel() {
        this.setModelCode("smt_devstate_md");
        this.setTableName("bs_dev_md");
        // Only devices with is_vm_dev = 'n' are listed, and dtype_name is matched on both org_code
        // and dtype_code.
        this.setBaseSelectSql("select bs_dev_md.*,\n" +
                "bs_dev_type.dtype_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_dev_md\n" +
                "left join ims_org on bs_dev_md.org_code = ims_org.org_code\n" +
                "left join bs_dev_type on bs_dev_md.org_code=bs_dev_type.org_code and bs_dev_md.dtype_code=bs_dev_type.dtype_code\n" +
                "left join vi_created_name on bs_dev_md.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_dev_md.updated_by=vi_updated_name.user_code\n" +
                "where bs_dev_md.is_vm_dev = 'n'\n");

        SubDataModel smtDevstateModel = new SubDataModel("smt_devstate");
        // Detail rows are limited to one organization and one dmd_code, supplied as the named
        // parameters :org_code and :dmd_code.
        smtDevstateModel.setBaseSelectSql("select smt_devstate.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from smt_devstate\n" +
                "left join vi_created_name on smt_devstate.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on smt_devstate.updated_by=vi_updated_name.user_code\n" +
                "where smt_devstate.org_code=:org_code and smt_devstate.dmd_code=:dmd_code ");
        // New detail rows start with is_valid set to y.
        smtDevstateModel.setDefaultValueProvider(values -> {
            values.setString("is_valid","y");
        });
        this.add(smtDevstateModel);
    }


    @ResponseBody
    @PostMapping("/queryDsBrandName")
    public DataTable queryDsBrandName(@RequestBody Params params) {
        // Because of distinct, each brand name appears once even when several template rows share
        // it; the SQL uses nothing from params.
        String sql = "select distinct ds_brand_name from smt_devstate_init ";
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        return dataTable;
    }


    @ResponseBody
    @PostMapping("/queryInitDataByDsBrandName")
    public DataTable queryInitDataByDsBrandName(@RequestBody Params params) {
        // Returns every column of the template rows for the given ds_brand_name, one of the values
        // that queryDsBrandName lists.
        String sql = "select * from smt_devstate_init where ds_brand_name=:ds_brand_name";
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        return dataTable;
    }

    @ResponseBody
    @PostMapping("/excuteInit")
    public DataRow excuteInit(@RequestBody Params inParams){
        // The reply is always an empty row; nothing from the service call is copied into it.
        DataRow result = new DataRowImpl();
        smtAsmCommonService.excuteInitDevStat(inParams);
        return result;
    }

}
