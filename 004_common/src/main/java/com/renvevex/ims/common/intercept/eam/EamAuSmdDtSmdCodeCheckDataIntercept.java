/*
 * Checks one eam_au_smd_dt detail line, keyed by org_code, audit_code and smd_code. getSql reads
 * the line plus smd_mg_type from bs_spare_md, and check applies up to three rules chosen by bits
 * of check_type: two rules on smd_mg_type and one rule that qty exceeds cmp_qty. The key column
 * names are the query's named parameters.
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

import org.springframework.beans.factory.annotation.Autowired;

public class EamAuSmdDtSmdCodeCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;

    @Override
    public String getModelCode() {
        return "eam_au_smd_dt_smd_code";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[] {
                "org_code","audit_code","smd_code"
        };
    }

    @Override
    public String getSql(DataRow params) {
        // The bs_spare_md left join matches on smd_code and org_code, so smd_mg_type is null when
        // no master row exists.
        return "select\n"
                +"	eam_au_smd_dt.seq,\n"
                +"	eam_au_smd_dt.org_code,\n"
                +"	eam_au_smd_dt.audit_code,\n"
                +"	eam_au_smd_dt.po_code,\n"
                +"	eam_au_smd_dt.smd_code,\n"
                +"	eam_au_smd_dt.store_code,\n"
                +"	bs_spare_md.smd_mg_type,\n"
                +"	eam_au_smd_dt.qty,\n"
                +"	eam_au_smd_dt.cmp_qty,\n"
                +"	eam_au_smd_dt.remark\n"
                +"from\n"
                +"	eam_au_smd_dt\n"
                +"left join ims_org on\n"
                +"	eam_au_smd_dt.org_code = ims_org.org_code\n"
                +"left join bs_spare_md on\n"
                +"	eam_au_smd_dt.smd_code = bs_spare_md.smd_code\n"
                +"	and eam_au_smd_dt.org_code = bs_spare_md.org_code\n"
                +"where eam_au_smd_dt.org_code = :org_code and eam_au_smd_dt.audit_code = :audit_code and eam_au_smd_dt.smd_code = :smd_code";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // Unlike the other checks here, check_type is read as a long and boxed with Long.valueOf
        // for each bitIsSet call.
        long checkType = params.getLong("check_type");
        if(dataRow != null){
            // 2048 requires smd_mg_type 1 and runs only when the row carries that column.
            if(CoreUtils.bitIsSet(Long.valueOf(checkType), 2048L) && dataRow.exists("smd_mg_type")){
                boolean mgType = dataRow.getInt("smd_mg_type") == 1;
                BusinessAssertion.isTrue(mgType,checkHelper.getColumnStatNotOptMsg(dataRow, "smd_code", "smd_mg_type"));
            }
            // 4096 requires smd_mg_type 2, so with both 2048 and 4096 set no row satisfies both
            // rules, since the value cannot be 1 and 2 at once.
            if(CoreUtils.bitIsSet(Long.valueOf(checkType), 4096L) && dataRow.exists("smd_mg_type")){
                boolean mgType = dataRow.getInt("smd_mg_type") == 2;
                BusinessAssertion.isTrue(mgType,checkHelper.getColumnStatNotOptMsg(dataRow, "smd_code", "smd_mg_type"));
            }
            // 512 requires qty above cmp_qty: qty 4 with cmp_qty 2 holds, while 2 with 2 does not.
            // eam.msg.0077 names audit_code and smd_code.
            if(CoreUtils.bitIsSet(Long.valueOf(checkType), 512L)){
                boolean greater = NumberUtils.greater(dataRow.getNumeric("qty"), dataRow.getNumeric("cmp_qty"));
                BusinessAssertion.isTrue(greater, messageHelper.getAsFormat("eam.msg.0077",
                        dataRow.getString("audit_code"),
                        dataRow.getString("smd_code")
                ));
            }
        }
    }
}
