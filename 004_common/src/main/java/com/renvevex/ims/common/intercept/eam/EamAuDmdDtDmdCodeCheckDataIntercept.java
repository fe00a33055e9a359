/*
 * Checks one eam_au_dmd_dt detail line, picked by org_code, audit_code and dmd_code. getSql reads
 * that line together with dmd_name and dmd_type from bs_dev_md, and check then requires qty to
 * exceed cmp_qty when check_type carries 512. The key columns and the query's named parameters are
 * the same three names, so a change to one needs the same change to the other.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class EamAuDmdDtDmdCodeCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "eam_au_dmd_dt_dmd_code";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[] {
                "org_code", "audit_code", "dmd_code"
        };
    }

    @Override
    public String getSql(DataRow params) {

        // The left join keeps the detail line even when bs_dev_md has no row with the same
        // org_code and dmd_code; dmd_name and dmd_type are then null.
        return "select eam_au_dmd_dt.org_code,eam_au_dmd_dt.audit_code,eam_au_dmd_dt.seq,eam_au_dmd_dt.po_code,eam_au_dmd_dt.po_seq,eam_au_dmd_dt.dmd_code,eam_au_dmd_dt.store_code,eam_au_dmd_dt.qty,eam_au_dmd_dt.cmp_qty "
                + " ,bs_dev_md.dmd_name,bs_dev_md.dmd_type "
                + " FROM eam_au_dmd_dt "
                + " left join bs_dev_md on "
                + " eam_au_dmd_dt.org_code=bs_dev_md.org_code and eam_au_dmd_dt.dmd_code= bs_dev_md.dmd_code "
                + " where eam_au_dmd_dt.org_code=:org_code and eam_au_dmd_dt.audit_code=:audit_code and eam_au_dmd_dt.dmd_code=:dmd_code ";

    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is a set of flag bits, and 512 is the only one tested here.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // A null row skips the rule, so no assertion runs.
        if (dataRow != null) {
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                // Holds when qty is greater than cmp_qty: qty 10 with cmp_qty 7 holds, while 10
                // with 10 does not.
                boolean greater = NumberUtils.greater(dataRow.getNumeric("qty"), dataRow.getNumeric("cmp_qty"));
                // The eam.msg.0070 message is formatted with the audit_code and dmd_code of the
                // line that was checked.
                BusinessAssertion.isTrue(greater, messageHelper.getAsFormat("eam.msg.0070",
                        dataRow.getString("audit_code"),
                        dataRow.getString("dmd_code")
                ));
            }
        }

    }
}
