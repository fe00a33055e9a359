/*
 * Checks one eam_au_mmd_dt detail line, identified by org_code, audit_code and mmd_code. getSql
 * reads the line plus mmd_type from bs_mtool_md, and when check_type carries 512, check requires
 * the line's qty to exceed cmp_qty. The three key columns are the named parameters of the query,
 * so they must change together.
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

public class EamAuMmdDtMmdCodeCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "eam_au_mmd_dt_mmd_code";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[] {
                "org_code","audit_code","mmd_code"
        };
    }

    @Override
    public String getSql(DataRow params) {
        // The bs_mtool_md left join matches on both mmd_code and org_code and leaves mmd_type null
        // when no master row matches; the ims_org join contributes no selected column.
        return "select\n"
                +" eam_au_mmd_dt.seq,\n"
                +" eam_au_mmd_dt.org_code,\n"
                +" eam_au_mmd_dt.audit_code,\n"
                +" eam_au_mmd_dt.po_code,\n"
                +" eam_au_mmd_dt.mmd_code,\n"
                +" eam_au_mmd_dt.store_code,\n"
                +" bs_mtool_md.mmd_type,\n"
                +" eam_au_mmd_dt.qty,\n"
                +" eam_au_mmd_dt.cmp_qty,\n"
                +" eam_au_mmd_dt.remark\n"
                +"from\n"
                +" eam_au_mmd_dt\n"
                +"left join ims_org on\n"
                +" eam_au_mmd_dt.org_code = ims_org.org_code\n"
                +"left join bs_mtool_md on\n"
                +" eam_au_mmd_dt.mmd_code = bs_mtool_md.mmd_code\n"
                +" and eam_au_mmd_dt.org_code = bs_mtool_md.org_code\n"
                +"where eam_au_mmd_dt.org_code = :org_code and eam_au_mmd_dt.audit_code = :audit_code and eam_au_mmd_dt.mmd_code = :mmd_code";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // 512 is the only flag tested.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // A null row means nothing is checked.
        if(dataRow != null){
            if(CoreUtils.bitIsSet(checkType, 512L)){
                // qty 5 with cmp_qty 3 holds; qty 3 with cmp_qty 3 or 5 does not.
                boolean greater = NumberUtils.greater(dataRow.getNumeric("qty"), dataRow.getNumeric("cmp_qty"));
                // eam.msg.0058 names the audit_code and mmd_code of the line.
                BusinessAssertion.isTrue(greater, messageHelper.getAsFormat("eam.msg.0058",
                        dataRow.getString("audit_code"),
                        dataRow.getString("mmd_code")
                ));
            }
        }
    }
}
