/*
 * Configures the bs/bsMf data model: one master query on bs_mf with creator, updater and country
 * names joined in, plus two child queries, bs_mf_dt and bs_mf_mtrltf, each bound to the master by
 * mf_code. Save hooks branch on which of these models raised the event. On master inserts a blank
 * erp_mf_code is defaulted. For link rows, imported inserts are checked first and every change is
 * handed to the authority handler. Each select supplies the caller's org list, which narrows the
 * link query, and virtual import rejects contact rows that are entirely empty.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

@DataModel("bs/bsMf")
public class BsMfModel extends MasterDataModel {

    public BsMfModel() {
        setModelCode("bs_mf");
        setBaseSelectSql("select bs_mf.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_country.country_name\n" +
                "from bs_mf\n" +
                "left join vi_created_name on bs_mf.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mf.updated_by=vi_updated_name.user_code\n" +
                "left join bs_country on bs_mf.country_code=bs_country.country_code\n");

        setCheckOrgAuthority("n");
        
        // New master rows get is_valid = "y".
        setDefaultValueProvider(dataRow -> dataRow.setString("is_valid","y"));

        // Verifies country_code against bs_country; this is the same table the base select joins
        // for country_name.
        addVerificationRule(new UpdateRelationVerificationRule("country_code",
                "bs_country", CoreUtils.bitOr(9L)));

        // 联系人
        SubDataModel bsMfDtModel = new SubDataModel("bs_mf_dt");
        // Contact rows load only for the current master through the :mf_code parameter.
        bsMfDtModel.setBaseSelectSql("select bs_mf_dt.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_mf_dt\n" +
                "left join vi_created_name on bs_mf_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mf_dt.updated_by=vi_updated_name.user_code\n" +
                "where bs_mf_dt.mf_code=:mf_code\n");
        bsMfDtModel.setDefaultValueProvider(dataRow -> dataRow.setString("is_valid","y"));
        // Contact rows are numbered in the seq column with a base number of 1.
        bsMfDtModel.setAutoIncColumnCode("seq");
        bsMfDtModel.setAutoIncBaseNum(1);
        add(bsMfDtModel);
        // 制造商物料关联
        SubDataModel bsMfMtrltfModel = new SubDataModel("bs_mf_mtrltf");
        // Material names are joined on both org_code and mtrl_code, so the same material code in
        // two orgs resolves to that org's row. The ${...} clause adds the org filter using
        // org_power_list, which beforeSelect sets on every select.
        bsMfMtrltfModel.setBaseSelectSql("select bs_mf_mtrltf.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mtrl_spcl,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_mf_mtrltf\n" +
                "left join ims_org on bs_mf_mtrltf.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_mf_mtrltf.org_code = bs_mtrl.org_code and bs_mf_mtrltf.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on bs_mf_mtrltf.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mf_mtrltf.updated_by=vi_updated_name.user_code\n" +
                "where bs_mf_mtrltf.mf_code=:mf_code ${and bs_mf_mtrltf.org_code in (:org_power_list)}\n");
        // The listed org_name column is also the one the select joins from ims_org.
        bsMfMtrltfModel.addVerificationRule(new UpdateRelationVerificationRule("org_code",
                "ims_org", CoreUtils.bitOr(9L), new String[]{"org_name"}));
        // The listed mtrl_name, mtrl_desc and mtrl_spcl columns match the three the select joins
        // from bs_mtrl.
        bsMfMtrltfModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code",
                "bs_mtrl", CoreUtils.bitOr(9L), new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl"}));
        add(bsMfMtrltfModel);
    }

    /**
     * 更新数据前处理
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Events are told apart by model identity: this object is the master, and
        // getModel("bs_mf_mtrltf") is the link child; contact-row events match neither branch.
        if (event.getModel() == this) {
            // Only on insert, and only when erp_mf_code is missing or empty, it copies mf_code;
            // for example, a new row with mf_code "M01" and no erp_mf_code saves erp_mf_code
            // "M01".
            if ("insert".equals(event.getUpdateType())
                    && event.getCurrentRow().notExistsOrIsEmpty("erp_mf_code")) {
                event.getCurrentRow().setString("erp_mf_code", event.getCurrentRow().getString("mf_code"));
            }
        } else if (event.getModel() == this.getModel("bs_mf_mtrltf")) {
            // Only inserted rows carrying _import_type_ run checkData, with model_code "bs_mf",
            // check_type 1 and the row's mf_code; rows entered by hand skip this check.
            if (event.getCurrentRow().exists("_import_type_") && "insert".equals(event.getUpdateType())) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "bs_mf");
                params.setLong("check_type", 1L);
                params.setString("mf_code", event.getCurrentRow().getString("mf_code"));
                checkHelper.checkData(params);
            }
            // Every link-row change reaches authorityHandler; any update type other than "insert"
            // or "update" is treated as "delete".
            if ("insert".equals(event.getUpdateType())) {
                // 添加新增结构
                authorityHandler("add", event.getCurrentRow());
            } else if ("update".equals(event.getUpdateType())) {
                // 添加修改结构
                authorityHandler("modify", event.getCurrentRow());
            } else {
                // 添加删除结构
                authorityHandler("delete", event.getCurrentRow());
            }
        }
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Runs for every model before the contact-specific check.
        checkVirtualImportRow(event);
        if (event.getModel() == this.getModel("bs_mf_dt")) {
            DataRow dataRow = event.getCurrentRow();
            // A contact row is rejected only when all five contact fields are missing or empty;
            // one filled field is enough to pass.
            if (dataRow.notExistsOrIsEmpty("contacts_user") &&
                    dataRow.notExistsOrIsEmpty("contacts_phone") &&
                    dataRow.notExistsOrIsEmpty("contacts_fax") &&
                    dataRow.notExistsOrIsEmpty("contacts_email") &&
                    dataRow.notExistsOrIsEmpty("contacts_addr"))
                throw new BusinessException(messageHelper.get("bs.msg.0074" /* 此行内容全部为空! */));
        }
        // Reached only when no exception was thrown above.
        event.setApplied(true);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Runs on every select so that :org_power_list in the link query is always filled with the
        // org list for "select".
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    @Override
    public void virtualImportRow(ImportRowEventObject eventObject) {
        // The base import runs first; only after it do link rows go to authorityHandler with
        // "import".
        super.virtualImportRow(eventObject);
        if (eventObject.getModel() == this.getModel("bs_mf_mtrltf")) {
            authorityHandler("import", eventObject.getCurrentRow());
        }
    }
}
