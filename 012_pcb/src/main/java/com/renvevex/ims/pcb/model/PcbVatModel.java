/*
 * Maintains pcb_vat records. The query adds the organisation, creator, updater and unit names. On
 * insert or update, a row that carries unit has that unit checked in vi_bs_munit for the row's
 * organisation. vat_ml is held by a number rule between zero and DbConstants.QTY_MAX_VALUE, and
 * org_code has a relation rule against ims_org.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("pcb/pcbVat")
public class PcbVatModel extends MasterDataModel {

    public PcbVatModel(){
        setModelCode("pcb_vat");
        // The unit column is matched to vi_bs_munit.munit within the same org_code to supply
        // munit_name.
        setBaseSelectSql("select pcb_vat.*,\n"+
                "ims_org.org_name,\n"+
                "vi_created_name.created_name,\n"+
                "vi_updated_name.updated_name,\n"+
                "vi_bs_munit.munit_name\n"+
                "from pcb_vat\n"+
                "left join vi_bs_munit on vi_bs_munit.org_code=pcb_vat.org_code and vi_bs_munit.munit=pcb_vat.unit\n"+
                "left join ims_org on pcb_vat.org_code = ims_org.org_code\n"+
                "left join vi_created_name on pcb_vat.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on pcb_vat.updated_by=vi_updated_name.user_code\n");
        addVerificationRule(
                new UpdateRelationVerificationRule("org_code", "ims_org",
                        CoreUtils.bitOr(9L))
        );
        // vat_ml is held between BigDecimal.ZERO and QTY_MAX_VALUE, using the flag value passed.
        addVerificationRule(
                new UpdateNumberVerificationRule("vat_ml", 65536L, BigDecimal.ZERO,
                        DbConstants.QTY_MAX_VALUE)
        );
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        String updateType = event.getUpdateType();
        // Only rows of this model are checked.
        if (event.getModel() == this) {
            // The unit check runs only when unit is sent. org_code falls back to the old value, so
            // changing only the unit is still checked against the stored organisation.
            if (("update".equals(updateType) || "insert".equals(updateType)) && currentRow.exists("unit")) {
                DataRow params = new DataRowImpl();
                params.setString("munit", currentRow.getString("unit"));
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                checkHelper.checkData("vi_bs_munit", params, CoreUtils.bitOr(9L));
            }
        }
    }
}
