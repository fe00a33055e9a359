/*
 * Configures the customer master model over bs_cust, with a bs_cust_mtrltf sub-model of
 * per-organisation material rows. The constructor sets the SQL, the defaults and the field rules.
 * beforeUpdateRow fills erp_cust_code for new customers; for sub-model rows, it runs an import
 * header check and calls authorityHandler with the action that matches the update type.
 * beforeSelect supplies the org_power_list parameter that the sub-model select uses, and
 * virtualImportRow applies the import authority action to sub-model rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

@DataModel("bs/bsCust")
public class BsCustModel extends MasterDataModel {
    public BsCustModel() {
        setModelCode("bs_cust");
        // bs_id_qrcode is joined on lpn_barcode_ana_code to show qrcode_name, using the same
        // columns as the relation rule below.
        setBaseSelectSql("select bs_cust.*,\n" +
                "bs_id_qrcode.qrcode_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_cust\n" +
                "left join bs_id_qrcode on bs_cust.lpn_barcode_ana_code=bs_id_qrcode.qrcode_code\n" +
                "left join vi_created_name on bs_cust.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_cust.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");

        // fifo_rule defaults to 0; fifo_a to fifo_c are range-checked from 0 to
        // DbConstants.INT_MAX_VALUE.
        setDefaultValueProvider(row -> {
            row.setString("is_valid", "y");
            row.setInt("fifo_rule", 0);
        });

        // Pairs bs_id_qrcode.qrcode_code with lpn_barcode_ana_code, the same columns the base
        // select joins on.
        DataRow sameValueColumnMap = new DataRowImpl();
        sameValueColumnMap.setString("qrcode_code", "lpn_barcode_ana_code");
        addVerificationRule(new UpdateRelationVerificationRule("lpn_barcode_ana_code", "bs_id_qrcode",
                CoreUtils.bitOr(1L, 8L), sameValueColumnMap));

        //数量范围校验
        addVerificationRule(new UpdateNumberVerificationRule("fifo_a",
                34819L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("fifo_b",
                34819L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("fifo_c",
                34819L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        addVerificationRule(new DeleteReferenceVerificationRule("bs_mo"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wplan"));
        addVerificationRule(new DeleteReferenceVerificationRule("wms_ro_hd"));

        SubDataModel bsCustMtrltfModel =
                new SubDataModel("bs_cust_mtrltf");
        // The ${...} fragment holds the org_code filter bound to org_power_list, which
        // beforeSelect fills from authorityHelper.
        bsCustMtrltfModel.setBaseSelectSql("select bs_cust_mtrltf.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_cust_mtrltf\n" +
                "left join ims_org on bs_cust_mtrltf.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_cust_mtrltf.org_code = bs_mtrl.org_code and  bs_cust_mtrltf.mtrl_code = " +
                "bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on bs_cust_mtrltf.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_cust_mtrltf.updated_by=vi_updated_name.user_code\n" +
                "where bs_cust_mtrltf.cust_code=:cust_code ${and bs_cust_mtrltf.org_code in (:org_power_list)}");
        bsCustMtrltfModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(1L, 8L), new String[]{"org_name"}));
        bsCustMtrltfModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(1L, 8L),
                new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl"}));

        add(bsCustMtrltfModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject updateRowEventObject) {
        super.beforeUpdateRow(updateRowEventObject);
        DataRow row = updateRowEventObject.getCurrentRow();
        boolean isInsert = "insert".equals(updateRowEventObject.getUpdateType());

        if (updateRowEventObject.getModel() == this) {
            // The copy happens only on insert, and only when erp_cust_code is present but blank.
            // For example, a new customer C01 gets erp_cust_code C01, while an update leaves the
            // field untouched.
            if (isInsert && row.existsAndIsEmpty("erp_cust_code")) {
                row.setString("erp_cust_code", row.getString("cust_code"));
            }
        }

        // Rows of the bs_cust_mtrltf sub-model are matched by identity against the instance
        // registered under that code.
        if (updateRowEventObject.getModel() == getModel("bs_cust_mtrltf")) {
            // Imported inserts check the parent customer through checkHelper with check_type 1,
            // using the row's cust_code.
            if (updateRowEventObject.getCurrentRow().exists("_import_type_") && isInsert) {
                DataRow p = new DataRowImpl();
                p.setString("model_code", "bs_cust");
                p.setLong("check_type", 1L);
                p.setString("cust_code", row.getString("cust_code"));
                checkHelper.checkData(p);
            }

            // Any update type other than insert or update, such as delete, takes the delete
            // action.
            if ("insert".equals(updateRowEventObject.getUpdateType())) {
                authorityHandler("add", updateRowEventObject.getCurrentRow());
            } else if ("update".equals(updateRowEventObject.getUpdateType())) {
                authorityHandler("modify", updateRowEventObject.getCurrentRow());
            } else {
                authorityHandler("delete", updateRowEventObject.getCurrentRow());
            }
        }
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedWhereParams) {
        // Fills org_power_list in the fixed where parameters with the organisations returned for
        // the select action; the sub-model query references this parameter.
        fixedWhereParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    @Override
    public void virtualImportRow(ImportRowEventObject importRowEventObject) {
        super.virtualImportRow(importRowEventObject);

        // Only sub-model rows get the import action; header rows go through the parent
        // implementation alone.
        if (importRowEventObject.getModel() == getModel("bs_cust_mtrltf")) {
            authorityHandler("import", importRowEventObject.getCurrentRow());
        }
    }
}
