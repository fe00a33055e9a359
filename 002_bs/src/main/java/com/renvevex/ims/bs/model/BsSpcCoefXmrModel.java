/*
 * Maintains bs_spc_coef_xmr coefficient rows and selects them with the creator and updater names
 * left-joined from the name views. The constructor registers a numeric rule bounded by zero and
 * ten on each of the four xmr columns, and beforeUpdateRow adds an emptiness check on updates.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

@DataModel("bs/bsSpcCoefXmr")
public class BsSpcCoefXmrModel extends MasterDataModel {
    public BsSpcCoefXmrModel() {
        setModelCode("bs_spc_coef_xmr");
        String sql =
                "select bs_spc_coef_xmr.*, \n" +
                        "vi_created_name.created_name, \n" +
                        "vi_updated_name.updated_name \n" +
                        "from bs_spc_coef_xmr\n" +
                        "left join vi_created_name on bs_spc_coef_xmr.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on bs_spc_coef_xmr.updated_by=vi_updated_name.user_code \n";
        setBaseSelectSql(sql);
        // All four columns get the same flag value and the bounds BigDecimal.ZERO and
        // BigDecimal.TEN; UpdateNumberVerificationRule decides how the flag applies those bounds.
        addVerificationRule(new UpdateNumberVerificationRule("xmr_e2", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("xmr_d2", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("xmr_d3", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("xmr_d4", 262145L,
                BigDecimal.ZERO, BigDecimal.TEN));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates to this model's own rows are checked; inserts, deletes and events from sub
        // models pass. xmr_e2, xmr_d2 and xmr_d4 are checked in that order, and the first empty
        // one raises a BusinessException with the message from checkHelper.
        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            DataRow currentRow = event.getCurrentRow();
            if (currentRow.existsAndIsEmpty("xmr_e2")) {
                throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xmr_e2"));
            }

            if (currentRow.existsAndIsEmpty("xmr_d2")) {
                throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xmr_d2"));
            }

            if (currentRow.existsAndIsEmpty("xmr_d4")) {
                throw new BusinessException(checkHelper.getColumnValueEmptyMsg(currentRow, "xmr_d4"));
            }
        }
    }
}
